/*
 * Wraps an object in a dynamic proxy for one interface, so void calls made off the SWT display
 * thread run later on that thread. Non-void calls, and calls already on the display thread, run
 * immediately, and the delegate's own exception is rethrown. Other calls are queued with
 * asyncExec, and the proxy returns null at once.
 */
package com.bea.wli.ide.mapper.util;

import com.bea.wli.ide.mapper.MapperPlugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.Workbench;

/**
 * An invocation handler for SWT threads. Void methods called outside the SWT
 * display thread run as an asynchronous event on that thread; all other calls
 * are made directly.
 * 
 */
public class SWTThreadInvocationHandler implements InvocationHandler
{
  Object delegateTo;

  public SWTThreadInvocationHandler(Object delegateTo)
  {
    this.delegateTo = delegateTo;
  }

  public Object invoke(Object object, final Method m, final Object[] parameters)
      throws Throwable
  {
    Display display = Workbench.getInstance().getDisplay();

    try
    {
      // A caller needs the result of a non-void call, so those calls run on the caller's thread
      // even off the display thread.
      if (!m.getReturnType().equals(Void.TYPE))
        return m.invoke(delegateTo, parameters);

      if (display.getThread() == Thread.currentThread())
        return m.invoke(delegateTo, parameters);
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }

    display.asyncExec(new Runnable()
    {
      public void run()
      {
        try
        {
          m.invoke(delegateTo, parameters);
        }
        catch (Throwable e)
        {
          // A queued call cannot throw back to its caller, so its failures are only logged.
          MapperPlugin.logError(e);
        }
      }
    });

    return null;
  }

  public static Object wrap(Object delegate, Class iface)
  {
    // The proxy implements only iface, so casting it to any other type of the delegate fails.
    return Proxy.newProxyInstance(
        iface.getClassLoader(), new Class[] {iface},
        new SWTThreadInvocationHandler(delegate));
  }
}
