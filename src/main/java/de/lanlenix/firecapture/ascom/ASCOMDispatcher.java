/*
 * Forwards property reads, property writes and method calls to one COM object. The variants differ
 * only in how a failure surfaces: it is logged and replaced by an empty Variant, logged at info
 * level, or passed on to the caller.
 */
package de.lanlenix.firecapture.ascom;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Variant;

import de.lanlenix.firecapture.log.Log;

/**
 * Wraps one COM object. The "Safe" methods log failures and return a new empty Variant. get, the
 * "Unsafe" methods and process with params let COM exceptions reach the caller.
 */
public class ASCOMDispatcher
{
	private ActiveXComponent com = null;
	public ASCOMDispatcher(ActiveXComponent c)
	{
		this.com = c;
	}
	
	public Variant get(String method)
	{	
		return com.getProperty(method);
	}
	
	public Variant getSafe(String method)
	{
		Variant v = new Variant();
		try 
		{
			v = com.getProperty(method);
		}
		catch (ComFailException ex1)
		{
			Log.logError("ASCOMDispatcher -> ComFailException", ex1);
		} 
		catch (Throwable ex2)
		{
			Log.logError("ASCOMDispatcher -> Exception", ex2);
		}
	
		return v;
	}
	
	/**
	 * Catches any Exception, logs only its message at info level and returns an empty Variant;
	 * Errors are not caught here.
	 */
	public Variant getUnsafe(String method)
	{
		Variant v = new Variant();
		try 
		{
			v = com.getProperty(method);
		}
		catch (Exception ex)
		{
			Log.logInfo("ASCOM -> " + ex.getMessage());
		}
		return v;
	}
	
	public void put(String method, Variant value)
	{
		try 
		{
			com.setProperty(method,value);
		}
		catch (ComFailException ex1)
		{
			Log.logError("ASCOMDispatcher -> ComFailException", ex1);
		} 
		catch (Throwable ex2)
		{
			Log.logError("ASCOMDispatcher -> Exception", ex2);
		}
	}
	
	public void putUnsafe(String method, Variant value) 
	{
		com.setProperty(method,value);
	}
	
	/**
	 * Delegates to processSafe, so failures are logged, not thrown.
	 */
	public Variant process(String method)
	{
		return processSafe(method, new Variant[] {});
	}
	
	public Variant processSafe(String method, Variant... params)
	{
		Variant v = new Variant();
		try 
		{
			v =  com.invoke(method,params);
		}
		catch (ComFailException ex1)
		{
			Log.logError("ASCOMDispatcher -> ComFailException", ex1);
		} 
		catch (Throwable ex2)
		{
			Log.logError("ASCOMDispatcher -> Exception", ex2);
		}
		return v;
	}
	
	/**
	 * When only a String is passed, Java picks process(String) over this varargs overload, so only
	 * calls that pass params reach it. A ComFailException is rethrown unchanged, while any other
	 * Throwable is logged and an empty Variant is returned.
	 */
	public Variant process(String method, Variant... params) throws ComFailException
	{
		Variant v = new Variant();
		try 
		{
			v =  com.invoke(method,params);
		}
		catch (ComFailException ex1)
		{
			throw ex1;
		} 
		catch (Throwable ex2)
		{
			Log.logError("ASCOMDispatcher -> Exception", ex2);
		}
		return v;
	}
	
	/**
	 * Has no catch at all, so any failure from invoke reaches the caller.
	 */
	public Variant processUnsafe(String method, Variant[] params) throws ComFailException
	{
		return com.invoke(method,params);
	}
}
