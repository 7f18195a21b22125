/*
 * Wraps a small target class in an AspectJ proxy carrying the aspect and collects the aspect
 * logger's rendered messages in a list, then counts them after a marked and an unmarked call.
 */
package obvatia.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * The execution-time aspect logs the duration of each method marked with AbsExecutionTimeLogger, and only those.
 */
public class AbsExecutionTimeLoggerAspectTest {

	/**
	 * marked doubles and unmarked adds one, so the asserted results show the proxy passes each
	 * call and its value through.
	 */
	public static class Timed {
		@AbsExecutionTimeLogger
		public int marked(int x) {
			return x * 2;
		}

		public int unmarked(int x) {
			return x + 1;
		}
	}

	private final List<String> messages = new ArrayList<>();
	private final Logger aspectLog = Logger.getLogger(AbsExecutionTimeLoggerAspect.class);
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			messages.add(event.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void setUp() {
		// DEBUG lets messages of that level and above reach the appender whatever level the
		// configuration sets.
		aspectLog.setLevel(Level.DEBUG);
		aspectLog.addAppender(appender);
	}

	@After
	public void tearDown() {
		// The logger is shared by name, so without removal earlier appenders would keep collecting
		// events.
		aspectLog.removeAppender(appender);
	}

	@Test
	public void logsOnlyMarkedMethodsAndKeepsTheirResult() {
		AspectJProxyFactory factory = new AspectJProxyFactory(new Timed());
		// Timed implements no interface, so a class-based proxy is needed for getProxy to return a
		// Timed.
		factory.setProxyTargetClass(true);
		factory.addAspect(AbsExecutionTimeLoggerAspect.class);
		Timed proxy = factory.getProxy();

		assertEquals(42, proxy.marked(21));
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).matches("Method marked in class .*Timed took \\d+ milliseconds\\."));

		assertEquals(22, proxy.unmarked(21));
		// Still 1: the unmarked call added no message.
		assertEquals(1, messages.size());
	}
}
