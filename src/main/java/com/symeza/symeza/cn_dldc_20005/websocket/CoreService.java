/*
 * Keeps one Socket.IO connection open from a sticky background service, logs in over it with the
 * stored user key, and turns server pushes into notifications, sounds, broadcasts and activity
 * launches. onCreate registers the reconnect receiver and calls startService, which calls
 * connectSocket; onConnect then sends the login packet, and only a global.success loginCallBack
 * reply sets isLogined. onError and onDisconnect clear the static socket state and call
 * changeSocketUrl, which switches to another URL and retries only when the drop came within seven
 * seconds of the attempt. Every other event passes through on into serverPushMessageToMe, which
 * dispatches by event name and, for push arrays, by each item's type field. The socket and the
 * login flags are static, so other classes read them and send through them too.
 */
package com.symeza.symeza.cn_dldc_20005.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_dldc_20005.SymeZa;
import com.symeza.symeza.cn_dldc_20005.SymeZaUtil;
import com.symeza.symeza.cn_dldc_20005.R;
import com.symeza.symeza.cn_dldc_20005.StringUtil;
import com.symeza.symeza.cn_dldc_20005.base.EmptyService;
import com.symeza.symeza.cn_dldc_20005.main.Content;
import com.symeza.symeza.cn_dldc_20005.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_dldc_20005.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_dldc_20005.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_dldc_20005.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_dldc_20005.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_dldc_20005.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_dldc_20005.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, IOCallback {

	private static final String TAG = CoreService.class.getSimpleName();

	private static final int ID_NOTIFICATION = 1;

	/**
	 * Milliseconds. In changeSocketUrl, a drop sooner than this after mConnectTime marks the
	 * current URL as failed. It is a double, so the long time difference is widened for the
	 * compare.
	 */
	private static final double CONNECT_DISCONNECT_GAP_TIME = 7000;

	/**
	 * Shared connection used by sendMessageStatic and by every instance method. onError and
	 * onDisconnect set it to null, so callers must check it for null before use.
	 */
	public static SocketIO socketStatic = null;
	/**
	 * Set when connectSocket starts an attempt and cleared by a login reply or a failure. While it
	 * is true, connectSocket does nothing, so a second socket is never opened beside one still in
	 * progress.
	 */
	public static boolean isLogining = false;
	/**
	 * Set only when the loginCallBack reply is global.success. startService reconnects whenever
	 * this is false.
	 */
	public static boolean isLogined = false;

	/**
	 * Formats notification times such as 03-14 09:05:07.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");

	public NotificationManager notificationManager;
	/**
	 * One Notification object is reused for every post. Each post overwrites its ticker, time and
	 * content before notify is called.
	 */
	public Notification notification;

	/**
	 * Public flag: true from onCreate or onStartCommand until onDestroy.
	 */
	public static boolean CoreServiceIsAlive = false;

	/**
	 * Action that ReconnectSocketListener reacts to. A broadcast with this action calls
	 * connectSocket.
	 */
	public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_dldc_20005.reconnectsocket";

	/**
	 * Start time of the last sound from playSound. With SOUND_PLAY_GAP it allows at most one event
	 * sound per 30 seconds, across all event types.
	 */
	private static long last_sound_play_time = 0L;
	/**
	 * Shared by the taxi, driver and rider branches of showNotification. A refresh broadcast from
	 * any one of them holds off all three for GET_ARROUND_PERSON_GAP.
	 */
	private static long last_get_arround_person_time = 0L;
	/**
	 * Compared against GET_ORDER_TAXI_TIME before each reserve broadcast. While it holds 0, now
	 * minus 0 always exceeds 30 000, so the check passes.
	 */
	private static long last_get_order_taxi_time = 0L;

	/**
	 * All three throttle windows are 30 000 ms, that is 30 seconds.
	 */
	private static final long GET_ORDER_TAXI_TIME = 30 * 1000;
	private static final long GET_ARROUND_PERSON_GAP = 30 * 1000;
	private static final long SOUND_PLAY_GAP = 30 * 1000;

	/**
	 * Compared with progressStatus(eventType), which returns the CONTENT_STATUS field of a screen
	 * class. showNotification picks the notification's tap target from this value.
	 */
	public static final int STATUS_ON_PROGRESS = 0;
	public static final int STATUS_BACKGROUND = 1;
	public static final int STATUS_FRONT = 2;

	/**
	 * Returned from onBind, so a bound client can get this service instance and call its public
	 * methods directly.
	 */
	public class CoreServiceBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}

	/**
	 * Wall-clock milliseconds of the latest connect attempt or successful connect. changeSocketUrl
	 * measures a drop against it.
	 */
	private long mConnectTime;

	/**
	 * Set once changeSocketUrl has handled a drop for the current attempt. When onError and
	 * onDisconnect both fire for one socket, this stops a second retry. Reset on each new attempt.
	 */
	private boolean mSocketIsDisConnected;

	/**
	 * False during an attempt and true once onConnect fires. While it is true, changeSocketUrl
	 * returns at once, so drops after a successful connect never trigger the URL fallback.
	 */
	private boolean mCanConnect;
	/**
	 * Partial wake lock taken in connectSocket and held until onError, onDisconnect or onDestroy,
	 * which keeps the CPU running while the connection is made and used.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Screen wake lock for the latest new dispatch. A timer releases it ten seconds after it is
	 * taken.
	 */
	private PowerManager.WakeLock mNewDispatchWL;

	/**
	 * Milliseconds the thread sleeps before resending the login packet after a retryable login
	 * reply.
	 */
	private static final int RECONNECT_TIMEOUT = 2000;

	@Override
	public void onCreate() {

		if (SymeZaUtil.isDebug)
			Log.v(TAG, "CoreService Started.");

		CoreServiceIsAlive = true;

		if (mReconnectListener == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			mReconnectListener = new ReconnectSocketListener();
			// Delivery is limited to broadcasts from senders that hold the socketevent permission.
			registerReceiver(mReconnectListener, intentFilter,
					"com.symeza.symeza.cn_dldc_20005.socketevent", null);
		}

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Base notification. FLAG_AUTO_CANCEL removes it when tapped; the other fields are filled
		// in per event.
		notification = new Notification();
		notification.icon = R.drawable.icon_notification;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Connects at once if a user key is stored. Without a key, connectSocket returns early,
		// and a later startService call or reconnect broadcast must start the connection.
		startService();
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The new instance's
	 * onCreate then reconnects.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SymeZaUtil.isDebug)
			Log.i(TAG, "CoreService onStartCommand");
		CoreServiceIsAlive = true;

		return START_STICKY;
	}

	public void startService() {

		if (SymeZaUtil.isDebug)
			Log.i(TAG, "CoreService startService");

		// Reconnects when no socket exists, or when one exists but login has not succeeded.
		// connectSocket itself ignores the call while a login is in progress.
		if (socketStatic == null || !isLogined) {
			connectSocket();
		}
	}

	public void connectSocket() {

		// Without a user key there is nothing to log in with, so no socket is opened and no wake
		// lock is taken.
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug)
				Log.i(TAG, "Usermodel is null or key is null");
			return;
		}

		if (SymeZaUtil.isDebug)
			Log.i(TAG, "connectSocket");

		if (!isLogining) {

			// Releases any lock left from an earlier attempt before taking a new one, so locks
			// never stack up.
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.acquire();

			isLogining = true;

			try {
				// Any older socket is disconnected first, so only one connection exists, and the
				// static field then points to the new one.
				if (socketStatic != null) {
					socketStatic.disconnect();
					socketStatic = null;
				}
				socketStatic = new SocketIO(SymeZaUtil.socketUrl);

			} catch (Exception ex) {
				isLogining = false;
				Log.e(TAG, "create socket error : " + ex.getMessage());
			}

			if (socketStatic != null) {
				try {
					// Resets the drop tracking so changeSocketUrl judges this attempt on its own:
					// the clock restarts and both flags are cleared.
					mConnectTime = new Date().getTime();
					mSocketIsDisConnected = false;
					mCanConnect = false;
					// Events from this socket come back to this service through the IOCallback
					// methods.
					socketStatic.connect(this);

				} catch (Exception ex) {
					isLogining = false;
					Log.e(TAG, "socket connect error : " + ex.getMessage()
							+ ", socket : " + socketStatic);
				}
			}
		}
	}

	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		// Plain messages are only logged. All app events arrive through on().
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "onMessage:" + json.toString());
	}

	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "onMessage:" + data);
	}

	/**
	 * Clears all connection state and releases the connect wake lock. changeSocketUrl then decides
	 * whether to try the next URL.
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		Log.e(TAG, "socket connect error : " + socketIOException.getMessage()
				+ ", socket : " + socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;

		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		changeSocketUrl();
	}

	@Override
	public void onDisconnect() {

		if (SymeZaUtil.isDebug)
			Log.e(TAG, "Socket disconnect!!!");

		isLogining = false;
		isLogined = false;
		socketStatic = null;

		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		changeSocketUrl();
	}

	/**
	 * Runs at most once per attempt. Example: connect at t=0 and an error at t=3000 with no
	 * onConnect; 3000 < 7000, so if couldChangeSocketUrl allows, the URL is switched and
	 * connectSocket retries. An error at t=9000, or any drop after onConnect set mCanConnect,
	 * leaves the service disconnected until startService or a reconnect broadcast.
	 */
	private void changeSocketUrl() {

		if (mSocketIsDisConnected || mCanConnect) {
			return;
		}

		mSocketIsDisConnected = true;

		long disConnectTime = new Date().getTime();

		// a disconnect right after connecting means this url is unusable, try the next one
		if (disConnectTime - mConnectTime < CONNECT_DISCONNECT_GAP_TIME
				&& SymeZaUtil.couldChangeSocketUrl()) {
			SymeZaUtil.changeSocketUrl();
			connectSocket();
		}
	}

	@Override
	public void onConnect() {
		isLogining = true;
		mSocketIsDisConnected = false;
		mCanConnect = true;
		mConnectTime = new Date().getTime();

		sendLoginPackage();
	}

	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {

		// Only the first argument is used, and events with no arguments are dropped. The catch
		// below also stops a bad payload, such as a non-string argument, from escaping into the
		// socket library.
		if (args == null || args.length <= 0) {
			return;
		}

		if (SymeZaUtil.isDebug)
			Log.e(TAG, "on:" + args[0].toString());

		try {
			serverPushMessageToMe(event, args[0]);
		} catch (Exception e) {
			Log.e(TAG, "string to json error : " + e.getMessage());
		}
	}

	public void sendMessage(String event, JSONObject json) {
		// Emits only while connected; otherwise the message is dropped without any error.
		if (socketStatic != null && socketStatic.isConnected())
			socketStatic.emit(event, json);
	}

	/**
	 * Static version of sendMessage, for callers that hold no service reference.
	 */
	public static void sendMessageStatic(String event, JSONObject json) {
		if (socketStatic != null && socketStatic.isConnected())
			socketStatic.emit(event, json);
	}

	/**
	 * Dispatches by event name. loginCallBack handles the login reply, UUL_CB handles the location
	 * upload reply, and any other event is read as a JSON array of push items.
	 */
	private void serverPushMessageToMe(String event, Object object) {

		if ("loginCallBack".equals(event)) {
			String loginResult = (String) object;

			// Any reply that contains global.socket.exception is retried: the thread sleeps
			// RECONNECT_TIMEOUT, then sends the same login packet again.
			if (!StringUtil.isEmpty(loginResult)
					&& loginResult.indexOf("global.socket.exception") >= 0) {
				try {
					Thread.sleep(RECONNECT_TIMEOUT);
					sendLoginPackage();
				} catch (Exception e) {
					Log.e(TAG, "get login result json error : " + e.getMessage());
				}
			} else {
				// Every other reply ends the login attempt. isLogined is then set only by a
				// success result.
				isLogining = false;
				try {
					JSONObject json = new JSONObject(loginResult);

					// Replies without messageType are login results. Replies with messageType are
					// server notices about this session.
					if (!json.has("messageType")
							&& (json.has("msg") || json.has("message"))) {
						try {
							String result = "";

							// message wins over msg when both are present.
							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}

							if (SymeZaUtil.isDebug)
								Log.e(TAG, result);

							if ("global.success".equals(result)) {

								if (SymeZaUtil.isDebug)
									Log.e(TAG, "socket login success!!!");

								isLogined = true;
							} else if ("0".equals(result)) {
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("global.socket.exception".equals(result)) {
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("mobileapp.user.unlogon".equals(result)
									|| "global.key.invalid".equals(result)) {
								// The key is blanked and the user model dropped, so connectSocket
								// and sendLoginPackage return early until a new user model is set.
								// The socket_logout broadcast tells the rest of the app.
								SymeZaUtil.userModel.setKey("");
								SymeZaUtil.userModel = null;
								Intent i = new Intent();
								i.setAction("com.symeza.symeza.cn_dldc_20005.socket_logout");
								// FLAG_ACTIVITY_NEW_TASK is added only above API level 7
								// (ECLAIR_MR1).
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								sendBroadcast(i,
										"com.symeza.symeza.cn_dldc_20005.socketevent");
							}
						} catch (Exception e) {
							Log.e(TAG,
									"get login result json error : "
											+ e.getMessage());
						}
					} else if (json.has("messageType")) {
						try {
							String result = "";

							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}

							if (SymeZaUtil.isDebug)
								Log.e(TAG, result);

							// A logout notice disconnects the socket and blanks the key, but the
							// user model is kept, unlike in the login-result branch.
							if ("mobileapp.user.unlogon".equals(result)) {
								isLogined = false;
								socketStatic.disconnect();
								SymeZaUtil.userModel.setKey("");
							}
						} catch (Exception e) {
							Log.e(TAG,
									"get login result json error : "
											+ e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : " + e.getMessage());
				}
			}
		} else if ("UUL_CB".equals(event)) {
			// Reply to a location upload: it is parsed as one object and handed to
			// updateLocationPush.
			try {
				JSONObject json = new JSONObject((String) object);
				updateLocationPush(json);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else {

			try {
				// Every other event carries an array of push items.
				JSONArray array = new JSONArray((String) object);

				if (SymeZaUtil.isDebug)
					Log.i(TAG, "serverPushMessageToMe : " + array.toString());

				if (array != null && array.length() > 0) {
					int index = array.length() - 1;
					// The phone vibrates once per array, not once per item: wait 100 ms, buzz 1 s,
					// wait 200 ms, buzz 1 s, wait 300 ms, buzz 1 s. The -1 means no repeat.
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = { 100, 1000, 200, 1000, 300, 1000 };
					vibrator.vibrate(pattern, -1);

					// Items are handled from last to first. An item with both type and msg becomes
					// a notification, and one of type NEW_DELIVERY_TASK without msg opens the
					// dispatch screen. A non-object entry fails the cast, and the catch below then
					// drops the items that remain.
					for (; index >= 0; index--) {
						JSONObject o = (JSONObject) array.get(index);
						if (o.has("type") && o.has("msg")) {
							showNotification(o.getString("type"),
									o.getString("msg"), o);
						} else if (o.has("type")
								&& "NEW_DELIVERY_TASK".equals(o.getString("type"))) {
							progressNewDispatchEvent(o);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "string to json array : " + e.getMessage());
			}
		}
	}

	/**
	 * Result 1 records success. An unlogon or invalid-key result blanks the key and broadcasts
	 * socket_logout. Any other result, or a reply with neither msg nor message, plays the failure
	 * sound.
	 */
	private void updateLocationPush(JSONObject json) {
		if (json.has("msg") || json.has("message")) {
			try {
				String result = "";

				if (json.has("message")) {
					result = json.getString("message");
				} else if (json.has("msg")) {
					result = json.getString("msg");
				}

				if (SymeZaUtil.isDebug)
					Log.i(TAG, "updateLocationPush result : " + result);

				if ("1".equals(result)) {
					updateLocationSuccess();
				} else if ("mobileapp.user.unlogon".equals(result)
						|| "global.key.invalid".equals(result)) {
					SymeZaUtil.userModel.setKey("");
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_dldc_20005.socket_logout");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
				} else {
					alertLocationUpdateError();
				}
			} catch (Exception e) {
				Log.e(TAG, "update location error : " + e.getMessage());
			}
		} else {
			alertLocationUpdateError();
		}
	}

	/**
	 * Copies the current position into the old-position fields, stamps
	 * StaticUtil.lastTimeForUpdateLocationError with the current time, and posts that time as the
	 * success notice.
	 */
	private void updateLocationSuccess() {
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel
				.getMyLatitude());
		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel
				.getMyLongitude());
		StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();

		updateLastTimeNotify();

	}

	/**
	 * Shows the success notice under ID 102, replacing the previous one. Its text is the time in
	 * StaticUtil.lastTimeForUpdateLocationError.
	 */
	private void updateLastTimeNotify() {
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, EmptyService.class), 0);
		String dateString = CoreService.dateformat.format(new Date(
				StaticUtil.lastTimeForUpdateLocationError));

		notificationManager.cancel(102);
		notification.setLatestEventInfo(this,
				getString(R.string.location_update_success), dateString,
				contentIntent);
		notificationManager.notify(102, notification);
	}

	/**
	 * The player is created on first use and kept for reuse. Nothing plays in silent ringer mode,
	 * and only an actual play stamps the time and increments the played counter.
	 */
	private void alertLocationUpdateError() {
		if (locationUpdateFailedSound == null) {
			locationUpdateFailedSound = MediaPlayer.create(CoreService.this,
					R.raw.location_update_failed);
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			if (SymeZaUtil.isDebug)
				Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
		} else if (locationUpdateFailedSound != null) {
			locationUpdateFailedSound.start();
			StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
			StaticUtil.update_location_error_sound_played_count++;
		}
	}

	/**
	 * Wakes the screen and lifts the keyguard briefly, plays the throttled event sound, then posts
	 * a notification for the event type with a tap target chosen by progressStatus. Each event
	 * type owns one notification ID, so a new event of a type replaces the older notice instead of
	 * stacking.
	 */
	private void showNotification(String eventType, String msg, JSONObject o) {
		try {
			// The wake lock and keyguard are released straight after they are taken, so the screen
			// only flashes on. Failures here are logged and do not stop the notification.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			wl.acquire();

			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();

			wl.release();
			kl.reenableKeyguard();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		PendingIntent contentIntent;
		String dateString = CoreService.dateformat.format(new Date());
		notification.tickerText = msg;
		// With defaults 0 the notification adds no sound or vibration of its own; playSound and
		// the vibrator call supply them.
		notification.defaults = 0;
		notification.when = new Date().getTime();

		playSound(eventType);
		int progressStatus = progressStatus(eventType);

		if (SymeZaUtil.isDebug)
			Log.e(TAG, "progressStatus : " + progressStatus);

		Intent toLaunch;
		// SYSTEM_NOTIFY is posted by processSystemMessage with its own ID and tap target.
		if ("SYSTEM_NOTIFY".equals(eventType)) {
			processSystemMessage(o);
		} else if ("NEW_REAL_TIME_TAXI".equals(eventType)) {
			contentIntent = null;

			// Tap target by screen state: STATUS_ON_PROGRESS opens SymeZa and STATUS_BACKGROUND
			// opens Content. STATUS_FRONT points at EmptyService and sends a broadcast so the open
			// screen refreshes. Any other value leaves contentIntent null.
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, Content.class),
						0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				// Example of the throttle: a broadcast at t=0 blocks another at t=20000, since
				// 20000 is not above 30000, but lets one through at t=31000.
				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_dldc_20005.newrealtimetaxi");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}

				break;
			}

			// Cancelling and then notifying under the same ID replaces the earlier notice for this
			// event type.
			notificationManager.cancel(106);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(106, notification);
		} else if ("NEW_REAL_TIME_DRIVER".equals(eventType)) {
			contentIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, Content.class),
						0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent(
							"com.symeza.symeza.cn_dldc_20005.newrealtimedriver");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}

				break;
			}

			notificationManager.cancel(105);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(105, notification);
		} else if ("NEW_REAL_TIME_RIDER".equals(eventType)) {
			contentIntent = null;

			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, Content.class),
						0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent(
							"com.symeza.symeza.cn_dldc_20005.newrealtimerider");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

					last_get_arround_person_time = new Date().getTime();
				}

				break;
			}

			notificationManager.cancel(104);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(104, notification);
		} else if ("NEW_RIDE_CALL".equals(eventType)) {
			contentIntent = null;

			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				// Unlike the other branches, this target sets ACTION_MAIN and uses
				// FLAG_UPDATE_CURRENT.
				toLaunch = new Intent(getApplicationContext(), Content.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
						PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				// This branch broadcasts newridecall on every event, with no time throttle.
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.newridecall");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
				break;
			}

			notificationManager.cancel(103);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(103, notification);
		} else if ("NEW_RESERVE".equals(eventType)) {

			// There is no screen-state switch here. The tap target is always EmptyService, and the
			// ridercreateorder broadcast is gated only by GET_ORDER_TAXI_TIME.
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					EmptyService.class), 0);

			if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.ridercreateorder");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
			}

			notificationManager.cancel(100);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(100, notification);
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {

			// FLAG_NO_CREATE returns null when no matching PendingIntent exists yet; the
			// notification then has no tap action.
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					EmptyService.class), PendingIntent.FLAG_NO_CREATE);

			if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.drivergradorder");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
			}

			notificationManager.cancel(107);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(107, notification);
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {

			// User type 2 gets the ridercancelorder broadcast and all other types get
			// drivercancelorder. Both post under ID 101.
			if (SymeZaUtil.userModel.getUserType() == 2) {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_dldc_20005.ridercancelorder");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
				}
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);

				if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_dldc_20005.drivercancelorder");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
				}
			}

			notificationManager.cancel(101);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(101, notification);
		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			// The remaining task events go to their own methods. Most of these share notification
			// ID 108, so each task step replaces the last one.
			progressDeliveryTaskAcceptedEvent(progressStatus, msg, dateString);
		} else if ("DELIVERY_TASK_ROBBED".equals(eventType)) {
			progressTaskGrabedByOtherEvent(progressStatus, msg, dateString,
					o);
		} else if ("TASK_CANCELED".equals(eventType)) {
			progressTaskCanceledEvent(progressStatus, msg, dateString);
		} else if ("TASK_FINISHED".equals(eventType)) {
			progressTaskFinishedEvent(progressStatus, msg, dateString, o);
		} else if ("TASK_ARRIVED_START_POINT".equals(eventType)) {
			progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg,
					dateString, o);
		} else if ("TASK_STARTED".equals(eventType)) {
			progressTaskRiderOnCar(progressStatus, msg, dateString, o);
		} else if ("TASK_RESUME_WAITING_RIDER".equals(eventType)) {
			progressTaskDriverWrongPressRiderOnCar(progressStatus, msg,
					dateString, o);
		} else if ("NEW_EVENT".equals(eventType)) {
			progressNewEvent(progressStatus, msg, dateString, o);
		}
	}

	/**
	 * Posts the msg text under ID 110. An empty or missing msg posts nothing.
	 */
	private void processSystemMessage(JSONObject o) {
		if (o != null && o.has("msg")) {
			try {
				String msg = o.getString("msg");

				if (!StringUtil.isEmpty(msg)) {
					PendingIntent contentIntent;
					Intent toLaunch = new Intent(getApplicationContext(),
							EmptyService.class);
					toLaunch.setAction(Intent.ACTION_MAIN);
					contentIntent = PendingIntent.getActivity(this, 0,
							toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

					String dateString = CoreService.dateformat
							.format(new Date());

					notificationManager.cancel(110);
					notification.setLatestEventInfo(this, msg, dateString,
							contentIntent);
					notificationManager.notify(110, notification);
				}

			} catch (Exception e) {
				Log.e(TAG, "get system notification message error : "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Resets the task status to 0, broadcasts v2_task_resume and then new_event, and posts under
	 * ID 109. The o argument is only checked for null.
	 */
	private void progressNewEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {

		if (o != null) {
			try {
				PendingIntent contentIntent;
				Intent toLaunch = new Intent(getApplicationContext(),
						EmptyService.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
						PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("0");

				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.v2_task_resume");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

				notificationManager.cancel(109);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(109, notification);

				Intent newEventIntent = new Intent();
				newEventIntent.setAction("com.symeza.symeza.cn_dldc_20005.new_event");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(newEventIntent,
						"com.symeza.symeza.cn_dldc_20005.socketevent");

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Puts the task status back to 0 and broadcasts v2_task_resume. The notice under ID 108 opens
	 * RealTimeRiderWaittingDriverMapActivity.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int progressStatus,
			String msg, String dateString, JSONObject o) {
		if (o != null) {
			try {
				PendingIntent contentIntent;
				Intent toLaunch = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
						PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("0");

				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.v2_task_resume");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(108, notification);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Sets the task status to 1 and broadcasts v2_task_start, then posts under ID 108 with the
	 * same waiting map screen as tap target.
	 */
	private void progressTaskRiderOnCar(int progressStatus, String msg,
			String dateString, JSONObject o) {
		if (o != null) {
			try {
				PendingIntent contentIntent;
				Intent toLaunch = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
						PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("1");

				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.v2_task_start");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(108, notification);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Leaves the task status unchanged, broadcasts v2_task_arrived_start_point, then posts under
	 * ID 108.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus,
			String msg, String dateString, JSONObject o) {

		if (o != null) {
			try {
				PendingIntent contentIntent;
				Intent toLaunch = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
						PendingIntent.FLAG_UPDATE_CURRENT);

				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_dldc_20005.v2_task_arrived_start_point");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(108, notification);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Posts no notification. It only broadcasts newdispatchgrabedbyother with associateID as
	 * requirementID, and does nothing when that ID is empty. getString throws when associateID is
	 * absent, and the catch logs it.
	 */
	private void progressTaskGrabedByOtherEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {

		if (o != null) {
			try {
				String requirementID = o.getString("associateID");
				if (!StringUtil.isEmpty(requirementID)) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_dldc_20005.newdispatchgrabedbyother");
					i.putExtra("requirementID", requirementID);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");
				}
			} catch (Exception e) {
				Log.e(TAG,
						"DELIVERY_TASK_ROBBED error : " + e.getMessage());
			}
		}
	}

	/**
	 * When associateID is present and non-empty, stores it as the task ID with type 1 and status
	 * 5. Then broadcasts v2_task_finished and posts under ID 108, pointing at the rating screen.
	 */
	private void progressTaskFinishedEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {

		try {

			// A null o or a missing ID only skips the task fields. Any exception is logged, and
			// the broadcast and notice below still go out.
			if (o.has("associateID")) {
				String taskId = o.getString("associateID");
				if (!StringUtil.isEmpty(taskId)) {
					SymeZaUtil.userModel.setV2TaskID(taskId);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		PendingIntent contentIntent;
		Intent toLaunch = new Intent(getApplicationContext(),
				RealTimeRiderRateForDriverActivity.class);
		toLaunch.setAction(Intent.ACTION_MAIN);
		contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_dldc_20005.v2_task_finished");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}

	/**
	 * Plays the cancel sound on every call, with no ringer or throttle check, and clears all task
	 * state through clearV2Status. Then broadcasts v2_task_canceled and posts under ID 108.
	 */
	private void progressTaskCanceledEvent(int progressStatus, String msg,
			String dateString) {

		if (mTaskCanceledSound == null) {
			mTaskCanceledSound = MediaPlayer.create(CoreService.this,
					R.raw.v2_real_time_cancel);
		}

		if (mTaskCanceledSound != null) {
			mTaskCanceledSound.start();
		}

		SymeZaUtil.userModel.clearV2Status();

		PendingIntent contentIntent;
		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				EmptyService.class), 0);

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_dldc_20005.v2_task_canceled");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}

	/**
	 * Kept across dispatches, so a repeat dispatch rewinds the same player instead of creating
	 * another.
	 */
	private MediaPlayer mV2NewDispatchSound;

	/**
	 * Reconnect trigger registered in onCreate. Only the RE_CONNECT_SOCKET_BROADCAST action calls
	 * connectSocket, which still returns early without a key or while a login is in progress.
	 */
	private class ReconnectSocketListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SymeZaUtil.isDebug)
				Log.i(TAG, "receieve reconnect socket broadcast");

			if (intent == null) {
				return;
			}

			String action = intent.getAction();

			if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
				connectSocket();
			}
		}
	}

	/**
	 * Rewinds any dispatch sound still playing and wakes the screen for ten seconds. Then checks
	 * the required fields, plays the dispatch sound unless the ringer is silent, and opens
	 * RealTimeTaxiNewDispatchActivity with the task details as extras.
	 */
	private void progressNewDispatchEvent(JSONObject o) {

		// Rewinding here lets the new dispatch restart the sound from the beginning instead of
		// being skipped by the isPlaying check below.
		if (mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()) {
			mV2NewDispatchSound.pause();
			mV2NewDispatchSound.seekTo(0);
		}

		try {

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mNewDispatchWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			mNewDispatchWL.acquire();
			// The timer task releases the lock it captured here, not whatever mNewDispatchWL holds
			// later. It clears the field only if no newer dispatch has replaced it.
			final PowerManager.WakeLock wl = mNewDispatchWL;

			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();

			// One timer per dispatch. Cancelling it inside its own task ends its thread after the
			// single run.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					wl.release();
					kl.reenableKeyguard();
					t.cancel();
					if (mNewDispatchWL == wl) {
						mNewDispatchWL = null;
					}
				}
			}, 10000);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		try {

			String tip = o.getString("tip");
			String amount = o.getString("amount");
			String deliveryTaskID = o.getString("deliveryTaskID");

			// tip, amount and deliveryTaskID must all be non-empty, or nothing plays and no screen
			// opens. A missing key makes getString throw instead, which reaches the outer catch.
			if (StringUtil.isEmpty(tip) || StringUtil.isEmpty(amount)
					|| StringUtil.isEmpty(deliveryTaskID)) {
				Log.e(TAG, "progressNewDispatchEvent have field null : "
						+ String.format("%s, %s, %s", tip, amount,
								deliveryTaskID));
				return;
			}

			if (mV2NewDispatchSound == null) {
				mV2NewDispatchSound = MediaPlayer.create(CoreService.this,
						R.raw.v2_new_dispatch_sound);
			}

			if (mV2NewDispatchSound != null && !mV2NewDispatchSound.isPlaying()) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
					if (SymeZaUtil.isDebug)
						Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
				} else {

					// Volume is forced to 80% of the music stream maximum, rounded down: a maximum
					// of 15 gives (int) 12.0 = 12.
					try {
						// 设置音量
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								(int) (audioManager
										.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8),
								0);
						mV2NewDispatchSound.start();
						// Updates the same timestamp and counter that alertLocationUpdateError
						// updates.
						StaticUtil.lastTimeForUpdateLocationError = new Date()
								.getTime();
						StaticUtil.update_location_error_sound_played_count++;
						if (SymeZaUtil.isDebug)
							Log.e(TAG, "play new dispatch sound");
					} catch (Exception ex) {
						Log.e(TAG,
								"play new dispatch sound erro : "
										+ ex.getMessage());
					}
				}

			}

			String commissionValue = o.getString("commission");

			// An empty commission is sent as 0.
			if (StringUtil.isEmpty(commissionValue)) {
				commissionValue = "0";
			}

			Intent i = new Intent(getApplicationContext(),
					RealTimeTaxiNewDispatchActivity.class);
			// NEW_TASK is needed to start an activity from a service. CLEAR_TOP reuses a dispatch
			// screen already in the task by clearing the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			i.putExtra("amount", o.getString("amount"));
			i.putExtra("deliveryTaskID", o.getString("deliveryTaskID"));
			i.putExtra("requirementID", o.getString("requirementID"));
			i.putExtra("fromaddress", o.getString("fromAddress"));
			i.putExtra("gotoaddress", o.getString("toAddress"));
			i.putExtra("tip", o.getString("tip"));
			i.putExtra("currency", o.getString("currency"));
			i.putExtra("latitude", o.getString("latitude"));
			i.putExtra("longitude", o.getString("longitude"));
			i.putExtra("commission", commissionValue);

			// The rider star average is doubled and truncated: 4.3 becomes (int) 8.6 = 8. If
			// parsing throws, 0 is sent.
			String starScore = o.getString("avgRiderStar");
			int avgRiderStar = 0;

			try {
				avgRiderStar = (int) (SymeZaUtil
						.stringToDouble(starScore) * 2);
			} catch (Exception ex) {
				Log.e(TAG,
						"avgRiderStar, string to int error : "
								+ ex.getMessage());
			}

			i.putExtra("credit", avgRiderStar);

			// The call success rate is scaled to a percentage and truncated: 0.957 becomes 95. If
			// parsing throws, 0 is sent.
			String callTaxiRateString = o.getString("callTaxiRate");
			double callTaxiRate = 0;

			try {
				callTaxiRate = SymeZaUtil.stringToDouble(callTaxiRateString);
				callTaxiRate = callTaxiRate * 100;
			} catch (Exception ex) {
				Log.e(TAG,
						"avgRiderStar, string to int error : "
								+ ex.getMessage());
			}

			i.putExtra("callsuccess", (int) callTaxiRate);
			startActivity(i);

		} catch (Exception e) {
			Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
		}
	}

	/**
	 * Opens RealTimeRiderWaitingGrabedMapActivity unless the screen is at the front, then
	 * broadcasts delivery_task_accepted and posts under ID 108. Any status outside the three known
	 * values leaves no tap action.
	 */
	private void progressDeliveryTaskAcceptedEvent(int progressStatus,
			String msg, String dateString) {
		PendingIntent contentIntent;
		Intent toLaunch = new Intent(getApplicationContext(),
				RealTimeRiderWaitingGrabedMapActivity.class);
		toLaunch.setAction(Intent.ACTION_MAIN);

		switch (progressStatus) {
		case STATUS_ON_PROGRESS:
			contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_BACKGROUND:
			contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_FRONT:
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					EmptyService.class), 0);
			break;
		default:
			contentIntent = null;
			break;
		}

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_dldc_20005.delivery_task_accepted");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_dldc_20005.socketevent");

		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}

	private MediaPlayer locationUpdateFailedSound = null;
	private MediaPlayer newCallSoundForDriver = null;
	private MediaPlayer newCallSoundForRider = null;
	private MediaPlayer newDriverSound = null;
	private MediaPlayer newTaxiSound = null;
	private MediaPlayer newRiderSound = null;
	private MediaPlayer riderCreateOrderTaxiSound = null;
	private MediaPlayer driverGrabOrderSound = null;
	private MediaPlayer riderCancelOrderTaxiSound = null;
	private MediaPlayer driverCancelOrderTaxiSound = null;
	private MediaPlayer mTaskCanceledSound = null;

	/**
	 * Sound plays only when the voice setting is absent or equal to novoice, at most once per
	 * SOUND_PLAY_GAP across all events, and never in silent mode. Example: a sound at t=0 blocks
	 * all others until t=30000, where 30000 - 0 >= 30000 passes.
	 */
	private void playSound(String event) {

		boolean shouldPlaySound = true;

		SharedPreferences sp = getSharedPreferences(
				"systemsettingvoicefile", Context.MODE_PRIVATE);
		if (sp != null) {
			String s = sp.getString("systemsettingvoicekey", "novoice");
			if (!"novoice".equals(s)) {
				shouldPlaySound = false;
			}
		}
		if (shouldPlaySound) {
			long currentTime = new Date().getTime();
			if (currentTime - last_sound_play_time >= SOUND_PLAY_GAP) {

				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					// 设置音量
					audioManager
							.setStreamVolume(
									AudioManager.STREAM_MUSIC,
									(int) (audioManager
											.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8),
									0);

					// The timestamp is set before the event is matched, so an event type with no
					// sound here still starts the 30-second quiet window.
					last_sound_play_time = new Date().getTime();

					if ("NEW_RIDE_CALL".equals(event)) {
						// User type 2 hears real_tim_rider_call; all other types hear
						// real_tim_driver_call.
						if (2 == SymeZaUtil.userModel.getUserType()) {
							if (newCallSoundForDriver == null) {
								newCallSoundForDriver = MediaPlayer.create(
										CoreService.this,
										R.raw.real_tim_rider_call);
							}
							if (newCallSoundForDriver != null) {
								newCallSoundForDriver.start();
							}
						} else {
							if (newCallSoundForRider == null) {
								newCallSoundForRider = MediaPlayer.create(
										CoreService.this,
										R.raw.real_tim_driver_call);
							}
							if (newCallSoundForRider != null) {
								newCallSoundForRider.start();
							}
						}
					} else if ("NEW_REAL_TIME_DRIVER".equals(event)) {
						if (newDriverSound == null)
							newDriverSound = MediaPlayer.create(
									CoreService.this, R.raw.real_time_new_driver);
						if (newDriverSound != null)
							newDriverSound.start();
					} else if ("NEW_REAL_TIME_TAXI".equals(event)) {
						if (newTaxiSound == null)
							newTaxiSound = MediaPlayer.create(CoreService.this,
									R.raw.real_time_new_taxi);
						if (newTaxiSound != null)
							newTaxiSound.start();
					} else if ("NEW_REAL_TIME_RIDER".equals(event)) {
						if (newRiderSound == null)
							newRiderSound = MediaPlayer.create(CoreService.this,
									R.raw.real_time_new_rider);
						if (newRiderSound != null)
							newRiderSound.start();
					} else if ("NEW_RESERVE".equals(event)) {
						if (riderCreateOrderTaxiSound == null)
							riderCreateOrderTaxiSound = MediaPlayer.create(
									CoreService.this, R.raw.new_reserve);
						if (riderCreateOrderTaxiSound != null)
							riderCreateOrderTaxiSound.start();
					} else if ("RESERVE_TASK_CREATED".equals(event)) {
						if (driverGrabOrderSound == null)
							driverGrabOrderSound = MediaPlayer.create(
									CoreService.this, R.raw.driver_grab_order);
						if (driverGrabOrderSound != null)
							driverGrabOrderSound.start();
					} else if ("RESERVE_TASK_CANCELED".equals(event)) {
						// As in showNotification, user type 2 and all other types get different
						// cancel sounds.
						if (2 == SymeZaUtil.userModel.getUserType()) {
							if (riderCancelOrderTaxiSound == null)
								riderCancelOrderTaxiSound = MediaPlayer.create(
										CoreService.this, R.raw.rider_cancel_order);
							if (riderCancelOrderTaxiSound != null)
								riderCancelOrderTaxiSound.start();
						} else {
							if (driverCancelOrderTaxiSound == null)
								driverCancelOrderTaxiSound = MediaPlayer.create(
										CoreService.this,
										R.raw.driver_cancel_order);
							if (driverCancelOrderTaxiSound != null)
								driverCancelOrderTaxiSound.start();
						}
					}
				}
			}
		}
	}

	/**
	 * Emits login with the key and the user type as a string, and the reply arrives as
	 * loginCallBack. isLogined is cleared first, so a retry never counts as logged in until the
	 * server confirms. Expects socketStatic to be set, since it is called from onConnect and from
	 * login retries.
	 */
	public void sendLoginPackage() {

		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug)
				Log.i(TAG, "Usermodel is null or key is null");
			return;
		}

		isLogining = true;
		isLogined = false;
		JSONObject o = new JSONObject();

		try {
			o.accumulate("key", SymeZaUtil.userModel.getKey());
			o.accumulate("signType",
					String.valueOf(SymeZaUtil.userModel.getUserType()));

			socketStatic.emit("login", o);

		} catch (JSONException e) {
			Log.e(TAG, "socket connect error : " + e.getMessage());
			socketStatic.disconnect();
		}
	}

	/**
	 * Disconnects the shared socket and marks the user as logged out. onDestroy calls it, and
	 * bound clients can call it too.
	 */
	public void endService() {
		if (socketStatic != null) {
			socketStatic.disconnect();
		}
		isLogined = false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same CoreServiceBinder.
		return mBinder;
	}

	private final IBinder mBinder = new CoreServiceBinder();
	private ReconnectSocketListener mReconnectListener;

	/**
	 * Returns the static CONTENT_STATUS of the screen tied to the event. For
	 * RESERVE_TASK_CANCELED, user type 2 reads the order list screen and other types read the
	 * appoint screen. Unknown types fall back to Content.
	 */
	private int progressStatus(String eventType) {
		if ("NEW_REAL_TIME_DRIVER".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if ("NEW_REAL_TIME_RIDER".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if ("NEW_REAL_TIME_TAXI".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if ("NEW_RIDE_CALL".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if ("NEW_RESERVE".equals(eventType)) {
			return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {
			return AppointCallCarActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {
			if (SymeZaUtil.userModel.getUserType() == 2)
				return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			else
				return AppointCallCarActivity.CONTENT_STATUS;
		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			return RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
		} else {
			return Content.CONTENT_STATUS;
		}
	}

	/**
	 * Unregisters the receiver, disconnects, and releases the connect wake lock and every sound
	 * player, so no player outlives the service.
	 */
	@Override
	public void onDestroy() {
		if (mReconnectListener != null) {
			unregisterReceiver(mReconnectListener);
			mReconnectListener = null;
		}

		CoreServiceIsAlive = false;
		endService();

		if (mWakeLock != null) {
			mWakeLock.release();
		}

		// Players that were never created are still null and are skipped.
		for (MediaPlayer mp : new MediaPlayer[] { locationUpdateFailedSound,
				newCallSoundForDriver, newCallSoundForRider, newDriverSound,
				newTaxiSound, newRiderSound, riderCreateOrderTaxiSound,
				driverGrabOrderSound, riderCancelOrderTaxiSound,
				driverCancelOrderTaxiSound, mTaskCanceledSound,
				mV2NewDispatchSound }) {
			if (mp != null)
				mp.release();
		}

		if (SymeZaUtil.isDebug)
			Log.v(TAG, "CoreService Ended.");
	}
}
