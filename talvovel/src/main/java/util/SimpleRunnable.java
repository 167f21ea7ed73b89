/*
 * Runs a named public no-argument method of an object on a new thread through reflection. The
 * method is looked up at construction, so an unknown name fails when the thread is created, not
 * when it runs.
 */
package util;

import java.lang.reflect.Method;

public final class SimpleRunnable implements Runnable {
	
	private Object owner;
	private Method method;
	
	public static Thread CreateThread(Object threadOwner, String threadRunMethodName, String threadName) throws Exception {
		return new Thread(new SimpleRunnable(threadOwner, threadRunMethodName), threadName);
	}
	
	public SimpleRunnable(Object threadOwner, String threadRunMethodName) throws Exception {
		this.owner = threadOwner;
		Class<? extends Object> aClass = owner.getClass();
		// getMethod finds only public methods, including inherited ones.
		this.method = aClass.getMethod(threadRunMethodName, (Class[]) null);
	}
	
	@Override
	public void run() {
		try {
			// Any failure here, including an InvocationTargetException that wraps the method's own
			// exception, is rethrown below.
			this.method.invoke(owner, (Object[]) null);
		}
		catch(Exception e) {
			// Passed on, so the thread's uncaught exception handler reports the failure.
			throw new RuntimeException(e);
		}
	}

}
