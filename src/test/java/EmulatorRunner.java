import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test inside MicroEmulator: the MIDlet is started, headless, and the test
 * class is loaded by the MIDlet's own class loader, so that it reaches the game's
 * classes (and their statics) as the emulator runs them. That loader drops annotations,
 * so the tests are the public methods named test*. The game's frame loop is stopped:
 * tests drive the screens themselves.
 */
public class EmulatorRunner extends Runner {
    private final Description description;

    public EmulatorRunner(Class testClass) throws Exception {
        this.description = Description.createSuiteDescription(testClass);
        Method[] methods = testClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("test")) {
                this.description.addChild(Description.createTestDescription(testClass, methods[i].getName()));
            }
        }
    }

    /** a new MIDlet in a new class loader for each test: no test sees another's state */
    private static Class start(Class testClass) throws Exception {
        // The test classes go on the MIDlet's class path, so its loader can load them.
        String tests = new File("target/test-classes").getAbsolutePath();
        Headless.main(new String[] { "--quiet", "--appclasspath", tests, "MMORPGMidlet" });
        ClassLoader midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field running = midletLoader.loadClass("MMORPGMidlet").getDeclaredField("running");
        running.setAccessible(true);
        // Stops the game's frame loop. The sleep gives the loop time to see the flag before the
        // test drives the screens.
        running.setBoolean(null, false);
        Thread.sleep(100);
        // Loaded again through the MIDlet's loader, not taken from testClass, so the test shares
        // the running game's statics.
        return midletLoader.loadClass(testClass.getName());
    }

    public Description getDescription() {
        return this.description;
    }

    public void run(RunNotifier notifier) {
        for (int i = 0; i < this.description.getChildren().size(); i++) {
            Description test = (Description) this.description.getChildren().get(i);
            notifier.fireTestStarted(test);
            try {
                Class testClass = start(test.getTestClass());
                // Each test gets a fresh instance inside a freshly started MIDlet.
                testClass.getMethod(test.getMethodName()).invoke(testClass.newInstance());
            } catch (InvocationTargetException e) {
                // Unwraps the reflective call, so the test's own assertion failure is reported.
                notifier.fireTestFailure(new Failure(test, e.getCause()));
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            notifier.fireTestFinished(test);
        }
    }
}
