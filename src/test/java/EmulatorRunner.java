/*
 * Starts MicroEmulator once per JVM, then gives every test class a new MIDlet class loader that
 * reads the built game and test classes from target/classes and target/test-classes. JUnit runs
 * the copy of the test class from that loader, so the game code it calls has statics of its own.
 * Before the class is loaded, the loader is made MicroEmulator's resource loader and a Host MIDlet
 * becomes the current one, which is where resource lookups end up.
 */
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class the way MicroEmulator runs the game: MicroEmulator's large (240x320) device
 * without a window, as its Headless host sets it up, and the game and test classes loaded through
 * its MIDlet class loader, which serves their resources. Each test class gets fresh game statics.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner {
	public EmulatorRunner(final Class klass) throws Exception {
		super(load(klass));
	}

	/** The MIDlet that MicroEmulator's image loader asks for resources. */
	public static final class Host extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(final boolean unconditional) {
		}
	}

	/**
	 * Synchronized so that test classes loaded in parallel cannot start the emulator twice.
	 */
	private static synchronized Class load(final Class klass) throws Exception {
		if (MIDletBridge.getMicroEmulator() == null) {
			start();
		}
		final MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
			protected synchronized Class loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
				// JUnit and this runner stay the surefire class loader's
				if (name.startsWith("org.junit.") || name.startsWith("EmulatorRunner")) {
					// JUnit and this runner must be the same classes that surefire loaded, or the
					// @Test annotations and runner types of the copied test class would not match
					// theirs.
					return EmulatorRunner.class.getClassLoader().loadClass(name);
				}
				return super.loadClass(name, resolve);
			}
		};
		// Paths are relative to the working directory, which holds the build's target folder.
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.addURL(new File("target/test-classes").toURI().toURL());
		loader.disableClassPreporcessing("org.microemu.Injected");
		MIDletResourceLoader.classLoader = loader;
		MIDletBridge.setCurrentMIDlet(new Host());
		return loader.loadClass(klass.getName());
	}

	private static void start() {
		final EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Resources come from the current MIDlet's class, so the Host set in load decides
			// where they are found.
			public InputStream getResourceAsStream(final String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(final String url) {
				return false;
			}
		};
		final List args = new ArrayList();
		args.add("--device");
		args.add("org/microemu/device/large/device.xml");
		args.add("--rms");
		// Keeps record stores in memory, so saved progress does not outlive the test run.
		args.add("memory");
		new Common(context).initParams(args, null, J2SEDevice.class);
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
	}
}
