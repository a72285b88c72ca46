/*
 * LayoutInflater factory that builds views whose names are fully qualified and outside
 * android.view and android.widget, by loading the class through mContext's class loader and
 * calling its public (Context, AttributeSet) constructor. Constructors are cached by name until
 * clear() is called. Names without a dot, framework names and any failed creation go to the
 * factory set by setFactory, or yield null when none is set, which makes the inflater use its own
 * handling.
 */
package org.synebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

@SuppressLint("NewApi")
public class CustomViewFactory implements
		android.view.LayoutInflater.Factory
{
	/**
	 * getConstructor finds only public constructors with exactly these parameter types.
	 */
	private static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class[] { Context.class, AttributeSet.class };


	private Context mContext = null;
	private final HashMap<String, Constructor<? extends View>> constructorCache 
	            = new HashMap<String, Constructor<? extends View>>();
	private android.view.LayoutInflater.Factory wrappedFactory = null;
	public CustomViewFactory(Context context)
	{
		mContext = context;
	}

	public void clear()
	{
		constructorCache.clear();
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		// E.g. "TextView" (no dot) or "android.widget.Button" go straight to the wrapped factory;
		// "a.b.MyView" is created here.
		if(name.startsWith("android.view") || name.startsWith("android.widget") || name.indexOf(".") == -1)
		    return wrappedFactory != null?wrappedFactory.onCreateView(name, context, attrs):null;
			
		Constructor<? extends View> constructor = constructorCache.get(name);

		if (constructor == null) 
		{
			try {
				// The class is loaded from mContext, the constructor's context, while the view is
				// built with the inflater's context argument.
				Class<?> viewClz = mContext.getClassLoader().loadClass(name);
				constructor = (Constructor<? extends View>) viewClz
						.getConstructor(CONSTRUCTOR_SIGNATURE);
			    // Cached before newInstance, so a constructor that throws is still reused on the
			    // next inflation of that name.
			    constructorCache.put(name, constructor);
			    return constructor.newInstance(context, attrs);
			} 
			catch (ClassNotFoundException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (NoSuchMethodException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (InstantiationException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (IllegalAccessException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (IllegalArgumentException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (InvocationTargetException e) 
			{
				new ExceptionReporter(e);
			}

		} 
		else 
		{
			try 
			{
				return  constructor.newInstance(context, attrs);
			} 
			catch (InstantiationException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (IllegalAccessException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (IllegalArgumentException e) 
			{
				new ExceptionReporter(e);
			} 
			catch (InvocationTargetException e) 
			{
				new ExceptionReporter(e);
			}
		}
		// Reached only after an exception; each one is passed to ExceptionReporter and creation
		// falls back to the wrapped factory.
		return wrappedFactory != null?wrappedFactory.onCreateView(name, context, attrs):null;
	}

	public void setFactory(android.view.LayoutInflater.Factory factory)
	{
		wrappedFactory = factory;
	}

}
