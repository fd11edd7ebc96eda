package net.sourceforge.bravazo.mobile;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet headless in MicroEmulator and drives it as a user does.
 */
public final class Phone {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static final Object UNSAFE;
	static {
		try {
			Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Phone() {
	}

	/**
	 * Starts the program with empty storage (RMS in files under a new temporary user.home) and waits
	 * for the main menu; a program started before in this VM is forgotten.
	 */
	public static Bravazo start() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", home.getPath());
		// MicroEmulator keeps the storage folder it found first: make it look again
		Field meHome = org.microemu.app.Config.class.getDeclaredField("meHome");
		meHome.setAccessible(true);
		meHome.set(null, null);
		return launch();
	}

	/**
	 * Ends the program as the phone does (destroyApp), forgets every singleton as a new VM would,
	 * and starts it again on the same storage.
	 */
	public static Bravazo restart() throws Exception {
		return launch();
	}

	private static Bravazo launch() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof Bravazo) {
			// ended as the Exit command ends it
			midlet().destroyApp(true);
			midlet().notifyDestroyed();
		}
		clearSingletons(new File(Bravazo.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "");
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", Bravazo.class.getName()});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Bravazo && current() instanceof Menu, 10000);
		return midlet();
	}

	/** Sets every static field named instance of the program's classes to null. */
	private static void clearSingletons(File dir, String pkg) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				clearSingletons(f, pkg + f.getName() + ".");
			} else if (f.getName().endsWith(".class") && pkg.startsWith("net.sourceforge.bravazo.mobile.")) {
				Class<?> c = Class.forName(pkg + f.getName().replace(".class", ""), false, Phone.class.getClassLoader());
				if ((Boolean) UNSAFE.getClass().getMethod("shouldBeInitialized", Class.class).invoke(UNSAFE, c)) {
					continue; // never used, so nothing to forget
				}
				for (Field fd : c.getDeclaredFields()) {
					if (fd.getName().equals("instance") && Modifier.isStatic(fd.getModifiers()) && !Modifier.isFinal(fd.getModifiers())) {
						fd.setAccessible(true);
						fd.set(null, null);
					}
				}
			}
		}
	}

	public static Bravazo midlet() {
		return (Bravazo) MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the display's queued changes have run. */
	public static void flush() {
		flush(display());
	}

	private static void flush(Display display) {
		CountDownLatch latch = new CountDownLatch(1);
		display.callSerially(latch::countDown);
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static Display display() {
		return midlet().display;
	}

	/** @return the screen shown now */
	public static Displayable current() {
		flush();
		return display().getCurrent();
	}

	/** Waits up to ms milliseconds for a condition; fails the test when it stays false. */
	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen: " + describe(display().getCurrent()));
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Presses and releases a key on the current screen. */
	public static void key(int code) {
		// the same program throughout: a key such as Exit's may end it and bring up the launcher
		Bravazo midlet = midlet();
		flush(midlet.display);
		DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		keys.keyPressed(code);
		keys.keyReleased(code);
		flush(midlet.display);
	}

	/** Presses the keys of a string of digits, '*' and '#'. */
	public static void keys(String s) {
		for (char ch : s.toCharArray()) {
			key(ch);
		}
	}

	/** Opens an item of the main menu: tab and item count from 0. */
	public static Displayable open(int tab, int item) {
		Menu menu = Menu.getInstance();
		display().setCurrent(menu);
		flush();
		menu.setSelectedTab((byte) tab);
		menu.setSelectedItem((short) item);
		key(FIRE);
		return current();
	}

	/** Fires the command with this label on the current screen through its listener. */
	public static void command(String label) {
		Displayable d = current();
		Command c = findCommand(d, label);
		if (c == null) {
			throw new AssertionError("no command " + label + " on " + describe(d));
		}
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommandListener");
			m.setAccessible(true);
			((CommandListener) m.invoke(d)).commandAction(c, d);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		flush();
	}

	/** @return the command with this label on a screen, or null */
	public static Command findCommand(Displayable d, String label) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			Vector<?> v = (Vector<?>) m.invoke(d);
			for (Object o : v) {
				if (label.equals(((Command) o).getLabel())) {
					return (Command) o;
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** @return the item of a form with this label */
	public static Item item(Form form, String label) {
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** @return screen class and title, or the text of a Message */
	public static String describe(Displayable d) {
		return d == null ? "null" : d.getClass().getName() + " '" + d.getTitle() + "'";
	}
}
