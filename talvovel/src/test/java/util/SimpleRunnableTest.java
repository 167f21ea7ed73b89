/*
 * Checks that SimpleRunnable.CreateThread runs the named method of the given object on a new
 * thread, and that an exception thrown there reaches the thread's uncaught-exception handler.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class SimpleRunnableTest
{

	public void RunFailingThread()
	{
		throw new IllegalStateException("boom");
	}

	@Test
	public void aFailingThreadMethodReachesTheThreadsHandler() throws Exception
	{
		AtomicReference<Throwable> reported = new AtomicReference<Throwable>();
		Thread t = SimpleRunnable.CreateThread(this, "RunFailingThread", "failing");
		t.setUncaughtExceptionHandler((thread, e) -> reported.set(e));
		t.start();
		t.join();
		Throwable cause = reported.get();
		while (cause != null && cause.getCause() != null) cause = cause.getCause();
		assertEquals("boom", cause == null ? null : cause.getMessage());
	}

}
