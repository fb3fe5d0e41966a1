/*
 * Keeps one Service per class in services: each is built through Robolectric and built again after
 * an IntentService stops itself. until is the pump. It idles the main looper in 20 ms steps, takes
 * the next recorded start, skips recorded binds, parks starts of the hold class and calls
 * onStartCommand with a rising startId. The constructor replaces the broadcast manager instance,
 * gives every MediaPlayer source a DURATION-long track and registers binders for the three bind
 * intents, so a Host must exist before receivers register. close destroys all services.
 */
package com.elrizo.ShreyaGhoshalSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubMediaServer;

/**
 * Does the system's part that Robolectric, the host, only records: one live instance per service
 * class, started services handed to it, binds answered with its binder, the main looper idled so
 * local broadcasts arrive. MediaPlayer gets media info for every source.
 */
final class Host {

	/**
	 * Every source reports 200,000 ms, which TimeFormat shows as "3:20".
	 */
	static final int DURATION = 200000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Counts delivered starts across all services, so the first is 1.
	 */
	private int startId;
	/**
	 * Compared by identity: a bind recorded with the very intent just started is skipped.
	 */
	private Intent last;
	/** Starts of this service class that until leaves in held, for a test to hand out later. */
	Class<? extends Service> hold;
	final List<Intent> held = new ArrayList<>();

	Host() {
		// One broadcast manager per process: a new run of the app must not reach screens left open before.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 50));
		// Binds are matched by action and component: the screen binds AudioService with START or PLAY.
		for (String action : new String[] { "com.elrizo.ShreyaGhoshalSongs.audio.action.START",
				"com.elrizo.ShreyaGhoshalSongs.audio.action.PLAY", null }) {
			Class<? extends Service> type = action != null ? AudioService.class : AudioCacheService.class;
			// service(type) creates the service here, so the starts delivered later reach the same
			// instance whose binder the screen gets.
			shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, this.app, type),
					new ComponentName(this.app, type), this.service(type).onBind(null));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = this.services.get(type);
		if (service != null && service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
			// A service that stopped itself is gone: its queued work ends and a new start creates it anew.
			shadowOf(worker(service)).idle();
			service.onDestroy();
			service = null;
		}
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			this.services.put(type, service);
		}
		return (T) service;
	}

	/** Hands out recorded starts and idles until `done` holds or the time runs out; false on time-out. */
	boolean until(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// The main looper's clock follows real time, so the player's delays pass too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent = shadowOf(this.app).getNextStartedService();
			// The host records binds as starts too: the screen's binds (the cache service's with no
			// action, the player's with START, or one that follows a start with the same intent) start nothing.
			if (intent != null && (intent == this.last || intent.getAction() == null
					&& intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
					|| "com.elrizo.ShreyaGhoshalSongs.audio.action.START".equals(intent.getAction()))) {
				continue;
			}
			// Held starts stay unhandled until a test starts them again; the next until then
			// delivers them.
			if (intent != null && this.hold != null && intent.getComponent().getClassName().equals(this.hold.getName())) {
				this.held.add(intent);
				continue;
			}
			if (intent != null) {
				this.last = intent;
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					this.service(type).onStartCommand(intent, 0, ++this.startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				continue;
			}
			// done is checked only once no start is waiting, so a burst of starts is delivered in
			// full first.
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs until nothing has happened for a while. */
	void settle() {
		// An array lets the lambda move the quiet mark. A pending start or a busy main looper
		// restarts the 700 ms wait, and the whole wait is capped at 15 s.
		long[] quietSince = { System.currentTimeMillis() };
		this.until(() -> {
			if (shadowOf(this.app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle()) {
				quietSince[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quietSince[0] > 700;
		}, 15000);
	}

	/** Ends every service, as the system does when the app's process goes. */
	void close() {
		// Only onDestroy runs; a later service() call builds new instances.
		this.services.values().forEach(Service::onDestroy);
		this.services.clear();
	}

	/** The stub media server on the port the track arrays name, for a test class's @ClassRule. */
	static final class Server extends ExternalResource {
		/**
		 * Port 8765 matches the addresses CacheTest uses.
		 */
		final StubMediaServer server = new StubMediaServer(8765);

		@Override
		protected void before() throws IOException {
			this.server.start();
		}

		@Override
		protected void after() {
			this.server.stop();
		}
	}

	private static Looper worker(Service service) {
		try {
			// Reads IntentService's private worker looper so its pending work can be idled.
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
