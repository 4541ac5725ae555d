/*
 * Robolectric tests that drive CoreService. Some start a local node server and let the service log
 * in over a real socket, while others call the service's on() callback directly with pushed JSON.
 * Each test then checks the broadcasts, notifications, sounds, wake locks, keyguard and user-model
 * changes that result. setUp clears the static state of CoreService and SymeZaUtil because it
 * outlives each test, and tearDown disconnects the shared socket and kills every server process.
 * Media players are captured as they are created, so that soundsStarted can report which raw
 * resources are playing.
 */
package com.symeza.symeza.cn_dldc_20005.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.symeza.symeza.cn_dldc_20005.R;
import com.symeza.symeza.cn_dldc_20005.SymeZa;
import com.symeza.symeza.cn_dldc_20005.SymeZaUtil;
import com.symeza.symeza.cn_dldc_20005.UserModel;
import com.symeza.symeza.cn_dldc_20005.base.EmptyService;
import com.symeza.symeza.cn_dldc_20005.main.Content;
import com.symeza.symeza.cn_dldc_20005.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_dldc_20005.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_dldc_20005.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_dldc_20005.util.StaticUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	/**
	 * Must equal the first entry of SymeZaUtil's url list, so that fallback starts from the
	 * primary.
	 */
	private static final String PRIMARY = "http://127.0.0.1:3000";
	/**
	 * broadcasts() strips this prefix so assertions can use short actions such as socket_logout.
	 */
	private static final String PACKAGE = "com.symeza.symeza.cn_dldc_20005.";
	/**
	 * A complete NEW_DELIVERY_TASK push. Tests derive incomplete variants from it by replacing a
	 * field, such as blanking tip.
	 */
	private static final String OFFER = "{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"5\","
			+ "\"amount\":\"30\",\"deliveryTaskID\":\"9\",\"requirementID\":\"r1\","
			+ "\"fromAddress\":\"Dock 1\",\"toAddress\":\"Hill St\",\"currency\":\"EUR\","
			+ "\"latitude\":\"1\",\"longitude\":\"2\",\"commission\":\"\","
			+ "\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.8\"}";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Process> servers = new ArrayList<>();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Holds the latest built service so that a test can destroy that same one.
	 */
	private ServiceController<CoreService> controller;

	@Before
	public void setUp() throws Exception {
		// CoreService keeps its socket and login flags in statics, so they are cleared before each
		// test.
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		// Zeroing these timestamps makes the last event look long past, so nothing is throttled
		// when a test starts.
		resetStatics("last_sound_play_time", "last_get_arround_person_time");
		SymeZaUtil.socketUrl = PRIMARY;
		SymeZaUtil.userModel = user("testkey", 1);
		// Every media source reports a 300 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// Records every player the service creates, so soundsStarted can inspect its state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() throws InterruptedException {
		if (CoreService.socketStatic != null)
			CoreService.socketStatic.disconnect();
		// destroyForcibly followed by waitFor frees the port before the next test starts a server
		// on it.
		for (Process server : servers)
			server.destroyForcibly().waitFor();
	}

	/**
	 * The fields are private static longs in CoreService, hence reflection and setLong with a null
	 * target.
	 */
	private static void resetStatics(String... names) throws Exception {
		for (String name : names) {
			Field f = CoreService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setLong(null, 0L);
		}
	}

	private static UserModel user(String key, int userType) {
		UserModel user = new UserModel();
		user.setKey(key);
		user.setUserType(userType);
		return user;
	}

	/**
	 * Runs onCreate only; these tests show that this is where the service connects when a user
	 * with a key is set.
	 */
	private CoreService createService() {
		controller = Robolectric.buildService(CoreService.class).create();
		return controller.get();
	}

	/**
	 * Blocks on the first output line, so any connection attempt comes after the server listens.
	 * With stderr merged, a failed start's message ends the wait instead of blocking.
	 */
	private void startServer(int port) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js");
		builder.environment().put("PORT", String.valueOf(port));
		builder.redirectErrorStream(true);
		Process server = builder.start();
		servers.add(server);
		// it prints a line once it listens
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	/**
	 * Posts a body to /push/<event> on the local server and returns the first reply line; the
	 * launcher test expects "1".
	 */
	private static String push(int port, String event, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port
				+ "/push/" + event).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
			return in.readLine();
		}
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s in all, then asserts once more so that a timeout
	 * fails.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Lists every broadcast sent so far, in order, with PACKAGE removed, so
	 * "com.symeza.symeza.cn_dldc_20005.socket_logout" becomes "socket_logout".
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			actions.add(i.getAction().replace(PACKAGE, ""));
		return actions;
	}

	/**
	 * Returns the notification currently posted under this id, or null if there is none; a later
	 * post with the same id replaces the earlier one.
	 */
	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	private static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/**
	 * Gives the class the notification's PendingIntent targets, read from the shadow's saved
	 * intent.
	 */
	private static String opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/**
	 * Only players still in STARTED count, so a refused or stopped sound is not listed; the
	 * entries are raw resource ids.
	 */
	private List<Integer> soundsStarted() {
		List<Integer> started = new ArrayList<>();
		for (ShadowMediaPlayer p : players)
			if (p.getState() == ShadowMediaPlayer.State.STARTED)
				started.add(p.getSourceResId());
		return started;
	}

	/**
	 * Follows the real path: the launcher records a service start and an activity start, the
	 * service built from that intent logs in on port 3000, and a SYSTEM_NOTIFY push becomes
	 * notification 110 titled with its msg.
	 */
	@Test
	public void launcherStartsCoreServiceWhichLogsInAndTurnsPushesIntoNotifications()
			throws Exception {
		startServer(3000);
		Robolectric.buildActivity(SymeZa.class).setup();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
		assertEquals(Content.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Robolectric records startService without running it, so the service is built from the
		// recorded intent.
		controller = Robolectric.buildService(CoreService.class, started).create();
		waitFor(() -> CoreService.isLogined);

		assertEquals("1", push(3000, "PUSH",
				"[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"Road closed\"}]"));
		waitFor(() -> notification(110) != null);
		assertEquals("Road closed", title(notification(110)));
	}

	/**
	 * Both a null user and an empty key must leave socketStatic null after onCreate.
	 */
	@Test
	public void noUserOrEmptyKeyDoesNotConnect() {
		SymeZaUtil.userModel = null;
		createService();
		assertNull(CoreService.socketStatic);

		SymeZaUtil.userModel = user("", 1);
		createService();
		assertNull(CoreService.socketStatic);
	}

	@Test
	public void loginAnswers() throws Exception {
		startServer(3000);

		// a refused key logs the user out
		SymeZaUtil.userModel = user("wrongkey", 1);
		createService();
		waitFor(() -> broadcasts().contains("socket_logout"));
		assertNull(SymeZaUtil.userModel);
		assertFalse(CoreService.isLogined);

		// "0": log in again after 2 s
		UserModel user = user("testkey", 1);
		SymeZaUtil.userModel = user;
		CoreService service = createService();
		waitFor(() -> CoreService.isLogined);
		// Clearing the flag first makes the next wait prove a fresh login after the "0" answer,
		// which comes about 2 s later.
		CoreService.isLogined = false;
		// Calls the callback as the socket would; the null is the missing ack.
		service.on("loginCallBack", null, "{\"msg\":\"0\"}");
		waitFor(() -> CoreService.isLogined);

		// a messageType answer with unlogon disconnects and clears the key
		service.on("loginCallBack", null,
				"{\"messageType\":\"1\",\"msg\":\"mobileapp.user.unlogon\"}");
		assertEquals("", user.getKey());
		assertFalse(CoreService.isLogined);
		waitFor(() -> !CoreService.socketStatic.isConnected());
	}

	/**
	 * Only the backup port listens, so the first attempt fails and the service moves socketUrl to
	 * the second entry before it logs in.
	 */
	@Test
	public void fallsBackToTheBackupServer() throws Exception {
		startServer(3001);
		createService();
		waitFor(() -> CoreService.isLogined);
		assertEquals("http://127.0.0.1:3001", SymeZaUtil.socketUrl);
	}

	/**
	 * With no user, onCreate does not connect; the permission-guarded reconnect broadcast makes
	 * the service connect once a user exists.
	 */
	@Test
	public void reconnectBroadcastConnects() throws Exception {
		startServer(3000);
		SymeZaUtil.userModel = null;
		createService();
		assertNull(CoreService.socketStatic);

		SymeZaUtil.userModel = user("testkey", 1);
		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST),
				PACKAGE + "socketevent");
		// Robolectric delivers broadcasts on the main looper only when that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> CoreService.isLogined);
	}

	/**
	 * The binder hands back the service itself, and a message sent through it must reach the
	 * server, as the socket_logout it triggers shows.
	 */
	@Test
	public void boundServiceSendsMessagesWhileConnected() throws Exception {
		startServer(3000);
		CoreService service = createService();
		waitFor(() -> CoreService.isLogined);

		CoreService bound = ((CoreService.CoreServiceBinder) service.onBind(null)).getService();
		assertSame(service, bound);
		// the stand-in answers any login, here one with a refused key
		bound.sendMessage("login", new JSONObject().put("key", "wrongkey"));
		waitFor(() -> broadcasts().contains("socket_logout"));
	}

	/**
	 * While the service runs it expects exactly one receiver and a held wake lock, and destroy
	 * must undo both and drop the socket.
	 */
	@Test
	public void destroyUnregistersDisconnectsAndReleasesTheWakeLock() throws Exception {
		startServer(3000);
		createService();
		waitFor(() -> CoreService.isLogined);
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		controller.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		waitFor(() -> !CoreService.socketStatic.isConnected());
	}

	/**
	 * Drives UUL_CB answers: "1" copies the current coordinates to the old ones, stamps the time
	 * and posts notification 102; "2" plays the failure sound; global.key.invalid clears the key
	 * and logs out.
	 */
	@Test
	public void locationUpdateResults() {
		UserModel user = SymeZaUtil.userModel;
		user.setMyLatitude(1.5);
		user.setMyLongitude(2.5);
		CoreService service = createService();

		service.on("UUL_CB", null, "{\"msg\":\"1\"}");
		assertEquals(1.5, user.getMyOldLatitude(), 0);
		assertEquals(2.5, user.getMyOldLongitude(), 0);
		// The stamp must be within 5 s of now, which proves this call set it.
		assertTrue(System.currentTimeMillis() - StaticUtil.lastTimeForUpdateLocationError < 5000);
		assertEquals("Location updated", title(notification(102)));

		service.on("UUL_CB", null, "{\"msg\":\"2\"}");
		assertTrue(soundsStarted().contains(R.raw.location_update_failed));

		service.on("UUL_CB", null, "{\"msg\":\"global.key.invalid\"}");
		assertEquals("", user.getKey());
		assertTrue(broadcasts().contains("socket_logout"));
	}

	/**
	 * Items are handled from last to first. The broadcasts therefore read canceled then start,
	 * status 0 ends as 1 from TASK_STARTED, and notification 108 carries "On board" because that
	 * post came last.
	 */
	@Test
	public void pushedArrayVibratesAndIsHandledLastItemFirst() {
		SymeZaUtil.userModel.setV2TaskStatus("0");
		CoreService service = createService();

		service.on("PUSH", null, "[{\"type\":\"TASK_STARTED\",\"msg\":\"On board\"},"
				+ "{\"type\":\"TASK_CANCELED\",\"msg\":\"Canceled\"}]");

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals("[v2_task_canceled, v2_task_start]", broadcasts().toString());
		assertEquals("1", SymeZaUtil.userModel.getV2TaskStatus());
		assertEquals("On board", title(notification(108)));
	}

	/**
	 * Notification 103's target follows Content.CONTENT_STATUS. STATUS_ON_PROGRESS opens SymeZa,
	 * front opens EmptyService, and background opens Content. By the second check only the front
	 * case has sent a broadcast.
	 */
	@Test
	public void callNotificationsOpenWhatTheMainScreensStateCallsFor() {
		CoreService service = createService();
		String call = "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"New call\"}]";

		service.on("PUSH", null, call);
		assertEquals(SymeZa.class.getName(), opens(notification(103)));

		ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
		service.on("PUSH", null, call);
		assertEquals(EmptyService.class.getName(), opens(notification(103)));
		assertEquals("[newridecall]", broadcasts().toString());

		content.pause();
		service.on("PUSH", null, call);
		assertEquals(Content.class.getName(), opens(notification(103)));
		service.on("PUSH", null, "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"Taxi\"}]");
		assertEquals(Content.class.getName(), opens(notification(106)));

		content.stop().destroy();
		// Destroying the screen puts its status back to the launch value.
		assertEquals(CoreService.STATUS_ON_PROGRESS, Content.CONTENT_STATUS);
	}

	/**
	 * TASK_FINISHED stores associateID 77 as the task id, with type 1 and status 5, and opens the
	 * rating screen. DELIVERY_TASK_ACCEPTED opens the waiting map unless that map is in front, and
	 * broadcasts either way.
	 */
	@Test
	public void taskAndDeliveryNotificationsOpenTheirScreens() {
		CoreService service = createService();

		service.on("PUSH", null,
				"[{\"type\":\"TASK_FINISHED\",\"msg\":\"Arrived\",\"associateID\":\"77\"}]");
		assertEquals("77", SymeZaUtil.userModel.getV2TaskID());
		assertEquals("1", SymeZaUtil.userModel.getV2TaskType());
		assertEquals("5", SymeZaUtil.userModel.getV2TaskStatus());
		assertEquals(RealTimeRiderRateForDriverActivity.class.getName(),
				opens(notification(108)));

		String accepted = "[{\"type\":\"DELIVERY_TASK_ACCEPTED\",\"msg\":\"Accepted\"}]";
		service.on("PUSH", null, accepted);
		assertEquals(RealTimeRiderWaitingGrabedMapActivity.class.getName(),
				opens(notification(108)));

		ActivityController<RealTimeRiderWaitingGrabedMapActivity> map = Robolectric
				.buildActivity(RealTimeRiderWaitingGrabedMapActivity.class).setup();
		service.on("PUSH", null, accepted);
		assertEquals(EmptyService.class.getName(), opens(notification(108)));
		map.pause().stop().destroy();

		assertEquals("[v2_task_finished, delivery_task_accepted, delivery_task_accepted]",
				broadcasts().toString());
	}

	/**
	 * User type 1 gets drivercancelorder and type 2 gets ridercancelorder; both post notification
	 * 101.
	 */
	@Test
	public void reserveCancelBroadcastFollowsUserType() {
		CoreService service = createService();
		String canceled = "[{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"Canceled\"}]";

		service.on("PUSH", null, canceled);
		SymeZaUtil.userModel.setUserType(2);
		service.on("PUSH", null, canceled);

		assertEquals("[drivercancelorder, ridercancelorder]", broadcasts().toString());
		assertEquals("Canceled", title(notification(101)));
	}

	/**
	 * An offer with a blank tip opens nothing. A full offer plays the dispatch sound and opens the
	 * offer screen, which a robbed push with r2 leaves open and one with r1 closes.
	 */
	@Test
	public void newDeliveryTaskOpensTheOfferUntilAnotherDriverTakesIt() {
		CoreService service = createService();

		// a missing field: nothing opens
		service.on("PUSH", null, "[" + OFFER.replace("\"tip\":\"5\"", "\"tip\":\"\"") + "]");
		assertNull(shadowOf(app).getNextStartedActivity());

		service.on("PUSH", null, "[" + OFFER + "]");
		assertTrue(soundsStarted().contains(R.raw.v2_new_dispatch_sound));
		Intent started = shadowOf(app).getNextStartedActivity();
		RealTimeTaxiNewDispatchActivity screen = Robolectric
				.buildActivity(RealTimeTaxiNewDispatchActivity.class, started).setup().get();
		String shown = "";
		for (int id : new int[] { R.id.dispatch_from, R.id.dispatch_to, R.id.dispatch_amount,
				R.id.dispatch_tip, R.id.dispatch_commission, R.id.dispatch_credit,
				R.id.dispatch_call_success })
			shown += ((TextView) screen.findViewById(id)).getText() + "|";
		// avgRiderStar 4.5 shows as 9/10 and callTaxiRate 0.8 as 80%, and the empty commission
		// shows as 0.
		assertEquals("From: Dock 1|To: Hill St|Fare: 30 EUR|Tip: 5 EUR|Commission: 0|"
				+ "Rider credit: 9/10|Call success rate: 80%|", shown);

		service.on("PUSH", null,
				"[{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"Taken\",\"associateID\":\"r2\"}]");
		// The screen's receiver runs on the main looper, so the looper is idled before isFinishing
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());
		service.on("PUSH", null,
				"[{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"Taken\",\"associateID\":\"r1\"}]");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	/**
	 * With no user, a system push leaves the keyguard enabled. Each dispatch takes its own wake
	 * lock and disables the keyguard. A second dispatch during the first one's sound still leaves
	 * exactly one dispatch player started.
	 */
	@Test
	public void screenWakesUnlockedOnlyForTenSecondsAndADispatchRestartsItsSound()
			throws Exception {
		SymeZaUtil.userModel = null;
		CoreService service = createService();
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		ShadowKeyguardManager.ShadowKeyguardLock keyguard = shadowOf(km.newKeyguardLock("test"));
		service.on("PUSH", null, "[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"Road closed\"}]");
		assertTrue(keyguard.isEnabled());

		service.on("PUSH", null, "[" + OFFER + "]");
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		// like a device's, the sound's player refuses what its state does not allow
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// the second comes while the first one's sound still plays
		service.on("PUSH", null, "[" + OFFER + "]");
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertEquals("[" + R.raw.v2_new_dispatch_sound + "]", soundsStarted().toString());
		assertTrue(first.isHeld() && second.isHeld());
		assertFalse(keyguard.isEnabled());

		// Sleeps the ten seconds the locks and the unlock last, then allows about 10 s more for
		// the release.
		Thread.sleep(10000);
		// java.util.Timer threads are named Timer-N by default, so none may remain once the
		// timeout has run.
		waitFor(() -> !first.isHeld() && !second.isHeld() && keyguard.isEnabled()
				&& Thread.getAllStackTraces().keySet().stream()
						.noneMatch(t -> t.getName().startsWith("Timer-")));
	}

	/**
	 * The taxi sound plays, but the driver sound within 30 s does not. After the timer is reset,
	 * neither silent ringer mode nor the voice key in systemsettingvoicefile may add the reserve
	 * sound, so the list still holds only the taxi sound.
	 */
	@Test
	public void soundsPlayOnceEachThirtySecondsUnlessSilencedOrTurnedOff() throws Exception {
		CoreService service = createService();
		service.on("PUSH", null, "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"Taxi\"}]");
		service.on("PUSH", null, "[{\"type\":\"NEW_REAL_TIME_DRIVER\",\"msg\":\"Driver\"}]");
		String taxiOnly = "[" + R.raw.real_time_new_taxi + "]";
		assertEquals(taxiOnly, soundsStarted().toString());

		String reserve = "[{\"type\":\"NEW_RESERVE\",\"msg\":\"Reserve\"}]";
		resetStatics("last_sound_play_time");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		service.on("PUSH", null, reserve);

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.putString("systemsettingvoicekey", "voice").commit();
		service.on("PUSH", null, reserve);
		assertEquals(taxiOnly, soundsStarted().toString());
	}
}
