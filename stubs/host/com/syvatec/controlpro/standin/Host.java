/*
 * Stand-in for the Android system around the app, which Robolectric only records: the activity manager
 * (builds the activities the app starts and runs their lifecycle), the service side (creates a service
 * once for startService/bindService, runs onStartCommand, hands its binder to bindService callers,
 * destroys it when stopped and unbound) and the USB host (plugging a ControlProDevice in and out).
 * It is the shadow of ContextImpl (robolectric.properties) so it sees service calls in the order made.
 * The start command and the tests drive it: launch(), settle(), current(), plugIn(), unplug().
 */
package com.syvatec.controlpro.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.syvatec.controlpro.activity.LoadActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(className = "android.app.ContextImpl")
public class Host extends ShadowContextImpl {
	/** Intents the app started that no activity of the app answers (browser, mail, dialer...). */
	public static final List<Intent> outside = new ArrayList<Intent>();

	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;
	private static Application app; // the application (the test) the state below belongs to
	private static final List<ActivityController<?>> stack = new ArrayList<ActivityController<?>>();
	private static final Map<ActivityController<?>, Integer> state = new IdentityHashMap<ActivityController<?>, Integer>();
	private static final Map<ComponentName, Running> services = new HashMap<ComponentName, Running>();
	private static final AtomicInteger background = new AtomicInteger();
	private static ExecutorService tasks;
	private static Activity outsideCaller;
	private static ControlProDevice device;
	private static UsbAccessory accessory;

	static {
		// each activity gets its own base context, as on Android, so that the bindings below know their activity
		System.setProperty("robolectric.createActivityContexts", "true");
	}

	/** A created service: started or not, and its bindings (context, connection). */
	private static class Running {
		ServiceController<? extends Service> controller;
		boolean started;
		int startId;
		IBinder binder;
		final List<Object[]> bindings = new ArrayList<Object[]>();
	}

	/** The user taps the launcher icon (the backend stand-in runs first). */
	public static Activity launch() {
		fresh();
		Backend.start();
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoadActivity.class));
		settle();
		return current();
	}

	/** Launch with the ControlPro plugged in: Android starts the app for it; if it did not, the user taps the icon. */
	public static Activity launch(ControlProDevice d) {
		fresh();
		Backend.start();
		attach(d);
		settle();
		return current() != null ? current() : launch();
	}

	/** The foreground activity: the last one built and not finished. */
	public static Activity current() {
		fresh();
		for (int i = stack.size() - 1; i >= 0; i--)
			if (!stack.get(i).get().isFinishing())
				return stack.get(i).get();
		return null;
	}

	/** The running instance of an app service, or null. */
	public static <T extends Service> T service(Class<T> cls) {
		fresh();
		Running s = services.get(new ComponentName(app, cls));
		return s == null ? null : cls.cast(s.controller.get());
	}

	public static void plugIn(ControlProDevice d) {
		fresh();
		attach(d);
		settle();
	}

	public static void unplug() {
		fresh();
		detach();
		settle();
	}

	/** Answers the last intent sent outside the app for a result (camera, gallery, file picker). */
	public static void result(int resultCode, Intent data) {
		shadowOf(outsideCaller).receiveResult(outside.get(outside.size() - 1), resultCode, data);
		settle();
	}

	/**
	 * Runs the app until nothing is left to do: main looper tasks (also delayed ones, up to a minute of its
	 * clock), AsyncTask and other app threads' work, device replies, started activities and finished ones.
	 */
	public static void settle() {
		fresh();
		ShadowLooper looper = ShadowLooper.shadowMainLooper();
		long end = System.currentTimeMillis() + 30000, clockEnd = SystemClock.uptimeMillis() + 60000;
		boolean quiet = false;
		while (System.currentTimeMillis() < end) {
			looper.idle();
			if (background.get() > 0 || (device != null && device.busy()) || appThreadAtWork()) {
				pause(5);
				quiet = false;
			} else if (step()) {
				quiet = false;
			} else if (looper.isIdle()) {
				long next = looper.getNextScheduledTaskTime().toMillis();
				if (next > 0 && next <= clockEnd) {
					looper.idleFor(Duration.ofMillis(Math.max(1, next - SystemClock.uptimeMillis())));
					quiet = false;
				} else if (quiet) {
					return;
				} else {
					pause(30); // a reply or the learning thread may be about to post
					quiet = true;
				}
			}
		}
		throw new IllegalStateException("Host.settle: still busy after 30 s (" + background.get() + " background tasks)");
	}

	/** A thread of the app's (not the main one) runs app code, other than waiting in a read (learning thread). */
	private static boolean appThreadAtWork() {
		String pkg = app.getPackageName() + ".", standin = Host.class.getPackage().getName();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] st = e.getValue();
			if (e.getKey() == Thread.currentThread() || st.length == 0 || st[0].getClassName().equals("java.io.FileInputStream"))
				continue;
			for (StackTraceElement f : st)
				if (f.getClassName().startsWith(pkg) && !f.getClassName().startsWith(standin))
					return true;
		}
		return false;
	}

	/** The plugged-in device, if the accessory is its. */
	static ControlProDevice device(UsbAccessory a) {
		fresh();
		return a != null && a.equals(accessory) ? device : null;
	}

	/** The device re-enumerates in its new mode (called from the device's thread). */
	static void replug(final ControlProDevice d) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override public void run() {
				if (device == d)
					attach(d);
			}
		}, 500);
	}

	private static void attach(ControlProDevice d) {
		detach();
		String[] s = d.accessory();
		UsbAccessory a = new UsbAccessory(s[0], s[1], s[2], s[3], "http://www.syvatec.example", "CP5-000001");
		device = d;
		accessory = a;
		ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
		usb.setAttachedUsbAccessory(a);
		// Android asks the user which app should open the accessory and whether to allow it. Here
		// permission is granted without asking, and the first matching activity below is started.
		usb.grantPermission(a);
		ComponentName handler = handler(a);
		if (handler != null)
			app.startActivity(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setComponent(handler)
					.putExtra(UsbManager.EXTRA_ACCESSORY, a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static void detach() {
		if (device == null)
			return;
		UsbAccessory a = accessory;
		ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
		usb.setAttachedUsbAccessory(null);
		usb.revokePermission(a, app.getPackageName());
		device.disconnect();
		device = null;
		accessory = null;
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, a));
	}

	/** The app activity whose USB_ACCESSORY_ATTACHED filter (manifest meta-data) matches, as Android picks it. */
	private static ComponentName handler(UsbAccessory a) {
		PackageManager pm = app.getPackageManager();
		try {
			for (ResolveInfo ri : pm.queryIntentActivities(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED), 0)) {
				ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
				ActivityInfo info = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
				int xml = info.metaData == null ? 0 : info.metaData.getInt(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
				if (xml == 0)
					continue;
				XmlResourceParser p = app.getResources().getXml(xml);
				for (int e = p.next(); e != XmlResourceParser.END_DOCUMENT; e = p.next())
					if (e == XmlResourceParser.START_TAG && p.getName().equals("usb-accessory")
							&& same(p.getAttributeValue(null, "manufacturer"), a.getManufacturer())
							&& same(p.getAttributeValue(null, "model"), a.getModel())
							&& same(p.getAttributeValue(null, "version"), a.getVersion()))
						return cn;
			}
		} catch (Exception e) {
			throw new IllegalStateException("reading the app's USB accessory filters: " + e, e);
		}
		return null;
	}

	private static boolean same(String filter, String value) {
		return filter == null || filter.equals(value);
	}

	/** One thing the system does: build the next started activity, or close a finished one. */
	private static boolean step() {
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			open(next);
			return true;
		}
		for (ActivityController<?> c : stack)
			if (c.get().isFinishing()) {
				close(c);
				return true;
			}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static void open(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			cn = ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		ActivityController<?> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			outsideCaller = below == null ? null : below.get();
			return;
		}
		if (below != null)
			lower(below, PAUSED);
		// Every started activity is built as a new instance on top of the one stack. Launch modes
		// and intent flags such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are ignored
		// here, whereas Android honours them.
		ActivityController<?> c = Robolectric.buildActivity((Class<? extends Activity>) load(cn.getClassName()), intent);
		stack.add(c);
		state.put(c, RESUMED);
		c.setup();
		if (below != null)
			lower(below, STOPPED);
	}

	/* A finished activity goes; if it was in front, the one below comes back with the result it was given. */
	private static void close(ActivityController<?> c) {
		boolean front = c == stack.get(stack.size() - 1);
		lower(c, PAUSED);
		stack.remove(c);
		if (front && !stack.isEmpty()) {
			ActivityController<?> below = stack.get(stack.size() - 1);
			Activity done = c.get();
			if (state.get(below) == STOPPED)
				below.restart();
			if (shadowOf(done).getResultCode() != Activity.RESULT_CANCELED || shadowOf(done).getResultIntent() != null)
				shadowOf(below.get()).receiveResult(c.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			below.resume();
			state.put(below, RESUMED);
		}
		lower(c, STOPPED);
		c.destroy();
		state.remove(c);
		Object context = Shadow.extract(c.get().getBaseContext());
		for (Object[] b = find(new Object[] { context, null }); b != null; b = find(new Object[] { context, null }))
			((Host) context).unbindService((ServiceConnection) b[1]); // Android unbinds what a destroyed activity leaked
	}

	private static void lower(ActivityController<?> c, int to) {
		int s = state.get(c);
		if (s == RESUMED && to >= PAUSED) {
			c.pause();
			s = PAUSED;
		}
		if (s == PAUSED && to >= STOPPED) {
			c.stop();
			s = STOPPED;
		}
		state.put(c, s);
	}

	/* Service calls, seen as the app makes them; what Android does for them follows on the main looper. */

	@Implementation
	protected ComponentName startService(final Intent intent) {
		final ComponentName cn = own(intent);
		if (cn == null)
			return super.startService(intent);
		super.startService(intent);
		request(new Runnable() {
			@Override public void run() {
				Running s = create(cn);
				s.started = true;
				s.controller.get().onStartCommand(intent, 0, ++s.startId);
			}
		});
		return cn;
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		final ComponentName cn = own(intent);
		if (cn == null)
			return super.stopService(intent);
		super.stopService(intent);
		boolean running = services.containsKey(cn) && services.get(cn).started;
		request(new Runnable() {
			@Override public void run() {
				Running s = services.get(cn);
				if (s != null) {
					s.started = false;
					destroyIfUnused(cn, s);
				}
			}
		});
		return running;
	}

	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final ComponentName cn = own(intent);
		if (cn == null)
			return super.bindService(intent, conn, flags);
		final Object[] binding = { this, conn };
		if (find(binding) != null)
			return true; // already bound from this context: Android does not call back again
		request(new Runnable() {
			@Override public void run() {
				if (!pending.remove(binding))
					return; // unbound before Android got to it
				// The bind flags are ignored. Android creates the service for a binding only with
				// BIND_AUTO_CREATE, but this stub always creates it.
				Running s = create(cn);
				// Android calls onBind once per distinct intent, while one binder serves every
				// intent here. Also, onUnbind is never called when the last binding goes, unlike
				// on Android.
				if (s.binder == null)
					s.binder = s.controller.get().onBind(intent);
				s.bindings.add(binding);
				conn.onServiceConnected(cn, s.binder);
			}
		});
		pending.add(binding);
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection conn) {
		Object[] binding = find(new Object[] { this, conn });
		if (binding == null) {
			super.unbindService(conn);
			return;
		}
		pending.remove(binding);
		for (final Map.Entry<ComponentName, Running> e : services.entrySet())
			if (e.getValue().bindings.remove(binding))
				request(new Runnable() {
					@Override public void run() { destroyIfUnused(e.getKey(), e.getValue()); }
				});
	}

	private static final List<Object[]> pending = new ArrayList<Object[]>();

	/** The live binding (bound or about to be) of this context and connection. */
	private static Object[] find(Object[] key) {
		List<Object[]> all = new ArrayList<Object[]>(pending);
		for (Running s : services.values())
			all.addAll(s.bindings);
		for (Object[] b : all)
			if (b[0] == key[0] && (key[1] == null || b[1] == key[1]))
				return b;
		return null;
	}

	/*
	 * Android handles a service's requests one after the other on the main thread. Robolectric's
	 * ServiceController idles the main looper inside create() and destroy(): requests are queued and
	 * drained in order so that a request cannot overtake another from there.
	 */
	private static final List<Runnable> requests = new ArrayList<Runnable>();
	private static boolean draining;

	private static void request(Runnable r) {
		requests.add(r);
		post(new Runnable() {
			@Override public void run() {
				if (draining)
					return;
				draining = true;
				try {
					while (!requests.isEmpty())
						requests.remove(0).run();
				} finally {
					draining = false;
				}
			}
		});
	}

	private static Running create(ComponentName cn) {
		Running s = services.get(cn);
		if (s == null) {
			s = new Running();
			s.controller = Robolectric.buildService(load(cn.getClassName()).asSubclass(Service.class));
			services.put(cn, s);
			s.controller.create();
		}
		return s;
	}

	private static void destroyIfUnused(ComponentName cn, Running s) {
		if (!s.started && s.bindings.isEmpty() && services.get(cn) == s) {
			services.remove(cn);
			s.controller.destroy();
		}
	}

	private static ComponentName own(Intent intent) {
		ComponentName cn = intent.getComponent();
		Application a = RuntimeEnvironment.getApplication();
		if (a == null || cn == null || !cn.getPackageName().equals(a.getPackageName()))
			return null;
		fresh();
		return cn;
	}

	/* State is per test: a new application means a new test. */
	private static void fresh() {
		if (app == RuntimeEnvironment.getApplication())
			return;
		if (device != null)
			device.disconnect();
		if (tasks != null)
			tasks.shutdownNow();
		app = RuntimeEnvironment.getApplication();
		stack.clear();
		state.clear();
		services.clear();
		pending.clear();
		requests.clear();
		draining = false;
		outside.clear();
		outsideCaller = null;
		device = null;
		accessory = null;
		background.set(0);
		tasks = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "AsyncTask");
				t.setDaemon(true);
				return t;
			}
		});
		// AsyncTask.execute runs its tasks one after the other, as on Android, on a thread the host can watch
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override public void execute(final Runnable r) {
				background.incrementAndGet();
				tasks.execute(new Runnable() {
					@Override public void run() {
						try {
							r.run();
						} finally {
							background.decrementAndGet();
						}
					}
				});
			}
		});
	}

	/**
	 * SystemClock.sleep on an app thread takes real time, as on Android, while the main thread goes on
	 * (the app's AsyncTasks sleep so that a service binding can arrive); on the main thread it advances the clock.
	 */
	@Implements(SystemClock.class)
	public static class Sleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			if (Looper.myLooper() == Looper.getMainLooper())
				ShadowPausedSystemClock.sleep(ms);
			else
				pause(ms);
		}
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name, true, app.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
