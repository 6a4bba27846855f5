/*
 * Eclipse application that runs this bundle's JUnit tests through the JUnit Platform launcher and
 * prints the failures and a summary to standard output. It ends the process itself, with code 0
 * only when at least one test was found and none failed.
 */
package com.bea.wli.ide.mapper.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs the JUnit tests of this fragment inside the Eclipse runtime (application
 * com.bea.alsb.common.mapper.tests, started by scripts/test); the exit code is 1 when a test fails.
 */
public class TestRunner implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Bundle bundle = FrameworkUtil.getBundle(TestRunner.class);
		// The JUnit launcher looks up its test engines through the context class loader, so it
		// must be this bundle's loader.
		Thread.currentThread().setContextClassLoader(TestRunner.class.getClassLoader());
		// The system property test narrows the run to classes whose name ends with "." plus its
		// value, e.g. FooTest matches com.x.FooTest.
		String only = System.getProperty("test");
		List selectors = new ArrayList();
		Enumeration e = bundle.findEntries("/", "*Test.class", true);
		while (e != null && e.hasMoreElements()) {
			String path = ((URL) e.nextElement()).getPath();
			// Worked: entry path "/com/x/FooTest.class" → substring(1, length - 6) drops the
			// leading slash and ".class" → "com.x.FooTest".
			String name = path.substring(1, path.length() - 6).replace('/', '.');
			if (only == null || name.endsWith("." + only))
				selectors.add(DiscoverySelectors.selectClass(bundle.loadClass(name)));
		}
		Launcher launcher = LauncherFactory.create();
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		PrintWriter out = new PrintWriter(System.out);
		// At most 20 stack trace lines per failure.
		summary.printFailuresTo(out, 20);
		summary.printTo(out);
		// Flushed before System.exit, which would drop buffered output.
		out.flush();
		// EclipseStarter does not hand an application's result on as the exit code
		System.exit(summary.getTotalFailureCount() == 0 && summary.getTestsFoundCount() > 0 ? 0 : 1);
		// System.exit never returns; the return only satisfies the interface.
		return null;
	}

	public void stop() {
	}
}
