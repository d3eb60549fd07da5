/*
 * Ties the chat-server connection to the app's foreground state and forwards incoming message
 * alerts to a separate widget service. onStartCommand reads an ActiveState number from the start
 * intent and stores it in a static field the whole process can read. It then queues connect or
 * delayed-disconnect messages on messengerConnectHandler. SDK alerts are posted to that same
 * handler, which binds MessengerWidgetService on first use and calls its AIDL interface; an alert
 * that arrives before the binding completes is held in keepAlert and delivered from
 * onServiceConnected. A registered receiver turns widget, time-change and screen events into
 * widgetHandler messages, which show or dismiss the in-app widget view and restart or schedule
 * disconnects.
 */
package com.fenvozo.messenger.service;

import java.util.List;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.fenvozo.messenger.database.ProviderManager;
import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.MessengerWidgetView;

/**
 *  채팅서버 연결과 메시지 알림 위젯을 관리한다.
 */
public class MessengerService extends Service {

	private final static String TAG = "MessengerService";
	/**
	 * Intent extra keys: EXTRA_ACTIVE_STATE carries the ActiveState number read in onStartCommand,
	 * and the two room extras are read from the widget broadcast in eventReceiver.
	 */
	public final static String EXTRA_ACTIVE_STATE = "extra_active_status"; 
	public final static String EXTRA_AUTH_KEY = "extra_auth_key"; 
	public final static String EXTRA_USER_ID = "extra_user_id"; 
	public final static String EXTRA_ROOM_ID = "extra_room_id_str"; 
	public final static String EXTRA_ROOM_TYPE = "extra_room_type_int"; 
	
	/**
	 * Static so getActiveState and setActiveState work without a service instance; it starts as
	 * Close, is overwritten by each start intent carrying EXTRA_ACTIVE_STATE, and the screen-on
	 * case re-sends its current value.
	 */
	private static ActiveState activeState = ActiveState.Close;

	/**
	 * What codes for messengerConnectHandler; widgetHandler has its own set below, and each
	 * handler acts only on its own codes.
	 */
	private final static int MSG_WHAT_DISCONNECT = 257;
	private final static int MSG_WHAT_CONNECT_LOGIN = 258;
	private final static int MSG_WHAT_ADD_EXTERNAL_WIDGET = 259;
	
	private final static int MSG_WHAT_SHOW_WIDGET = 513;
	private final static int MSG_WHAT_DISMISS_WIDGET = 514;
	private final static int MSG_WHAT_SCREEN_ON = 260;
	private final static int MSG_WHAT_SCREEN_OFF = 261;
	
	/**
	 * Delay before a queued disconnect runs: 3*60*1000 = 180000 ms, three minutes.
	 */
	private final static int POST_DISCONNECT_TIME = 3*60*1000;
	private MessengerWidgetServiceCall widgetServiceCall;
	private MessengerWidgetView messengerWidgetView;			// 채팅도착 알림 뷰.
	/**
	 * Alert waiting for the widget service binding; each alert that arrives before the binding
	 * completes replaces it, so only the newest one is delivered.
	 */
	private MessageAlert keepAlert;
	
	@Override
	public IBinder onBind(Intent intent) {
		// we don't want to allow client binding
		return null;
	}
	
	// 소켓연결 관련 핸들러.
	private Handler messengerConnectHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The handler is built while the service is constructed, so it runs on the main
			// looper; connect, disconnect and alert forwarding run one at a time in the order
			// queued.
			switch (msg.what) {
			case MSG_WHAT_DISCONNECT:
				Logger.i(TAG,"MSG_WHAT_DISCONNECT");
				ConnectionManager.getInstance(getApplicationContext()).disConnect();
				break;
			case MSG_WHAT_CONNECT_LOGIN:
				Logger.i(TAG,"MSG_WHAT_CONNECT_LOGIN");
				ConnectionManager.getInstance(getApplicationContext()).connect();
				break;
			case MSG_WHAT_ADD_EXTERNAL_WIDGET:
				Logger.i(TAG,"MSG_WHAT_ADD_EXTERNAL_WIDGET");
				addExternalWidgetView((MessageAlert)msg.obj);
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	private MessengerListener externalAlertListener  = new MessengerListener() {
		
		@Override
		public void updateUnreadCount(int unreadCount) {
		}
		
		@Override
		public void onAlert(MessageAlert model) {
			Logger.i(TAG, "onAlert()");
			// Posting instead of calling addExternalWidgetView directly keeps the binding and the
			// remote call on the handler's looper, ordered with queued connect and disconnect
			// messages.
			Message message = new Message();
			message.what = MSG_WHAT_ADD_EXTERNAL_WIDGET;
			message.obj  = model;
			messengerConnectHandler.sendMessage(message);
		}
	};
	
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.e(TAG, "onServiceConnected() " + name);
			// Once the proxy is set, addExternalWidgetView calls it directly instead of binding
			// again.
			widgetServiceCall = MessengerWidgetServiceCall.Stub.asInterface(service);
			// Delivers the alert held while the bind was pending; addExternalWidgetView clears
			// keepAlert after the remote call returns.
			if (keepAlert != null)
				addExternalWidgetView(keepAlert);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.e(TAG, "onServiceDisconnected() " + name);
			// With the proxy cleared, the next alert goes back through doBindWidget.
			widgetServiceCall = null;
		}
	};
	
	@Override
	public void onCreate() {
		Logger.e(TAG,"onCreate()");
		super.onCreate();
		// Registered first so screen and widget broadcasts are caught for the service's whole
		// life; onDestroy unregisters it.
		registerEventReceiver();
		// Creates the ProviderManager singleton off the main thread; its return value is not
		// needed here.
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) { 
				// 초기화 프로바이더
				ProviderManager.getInstance(getApplicationContext());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
			}
			
		}.execute();
		MessengerSDK.getInstance().setOnExternalAlertListener(externalAlertListener);
	}
	
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// On API 14 and later the caller's flags are replaced by BIND_ADJUST_WITH_ACTIVITY, so the
		// BIND_AUTO_CREATE passed by doBindWidget applies only on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return super.bindService(service, conn, Context.BIND_ADJUST_WITH_ACTIVITY);
		else 
			return super.bindService(service, conn, flags);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(EXTRA_ACTIVE_STATE)) {
			activeState = ActiveState.get(intent.getExtras().getInt(EXTRA_ACTIVE_STATE));
			// Active cancels any pending disconnect, dismisses the in-app widget and connects.
			// Pause disconnects after three minutes if PhoneUtils reports no running activity, and
			// otherwise stays connected. External connects without touching the widget. Any other
			// state only updates the stored value.
			switch (activeState) {
			case Active:
				removeDisconnectMsg();
				widgetHandler.sendEmptyMessage(MSG_WHAT_DISMISS_WIDGET);
				messengerConnectHandler.sendEmptyMessage(MSG_WHAT_CONNECT_LOGIN);
				break;
			case Pause:
				if (!PhoneUtils.isActivityRunning(getApplicationContext())) {
					// The delay means an Active or External start within three minutes cancels
					// this disconnect through removeDisconnectMsg.
					sendDisconnectMsg();
				} else {
					removeDisconnectMsg();
					messengerConnectHandler.sendEmptyMessage(MSG_WHAT_CONNECT_LOGIN);
				}
				break;
			case External:
				removeDisconnectMsg();
				messengerConnectHandler.sendEmptyMessage(MSG_WHAT_CONNECT_LOGIN);
				break;
			default:
				break;
			}
		} else {
			Logger.e(TAG, "intent is null");
		}
		// Set again on every start, in addition to onCreate.
		MessengerSDK.getInstance().setOnExternalAlertListener(externalAlertListener);
		// START_NOT_STICKY: a killed service is not restarted by the system, and starts without
		// the state extra are only logged.
		return START_NOT_STICKY;
	}
	
	private void sendDisconnectMsg() {
		Logger.e(TAG, "sendDisconnectMsg()");
		// Each call queues another delayed disconnect; removeMessages clears every pending one at
		// once.
		messengerConnectHandler.sendEmptyMessageDelayed(MSG_WHAT_DISCONNECT, POST_DISCONNECT_TIME);
	}

	private void removeDisconnectMsg() {
		Logger.e(TAG, "removeDisconnectMsg()");
		if (messengerConnectHandler.hasMessages(MSG_WHAT_DISCONNECT))
			messengerConnectHandler.removeMessages(MSG_WHAT_DISCONNECT);
	}
	
	@Override
	public void onDestroy() {
		Logger.e(TAG,"destroy()");
		unRegisterEventReceiver();
		// Removes the remote widget while widgetServiceCall is still set, before the connection is
		// unbound.
		removeWidget();
		if (mConnection != null) {
			try {
				// unbindService throws if no bind was ever made, for example when no alert
				// arrived; the catch absorbs that.
				unbindService(mConnection);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
	
	private void addExternalWidgetView(MessageAlert model) {
		try {
			// A null proxy means the widget service is not bound yet or has disconnected.
			if (widgetServiceCall == null) {
				keepAlert = model;
				doBindWidget();	
			} else {
				// The alert is flattened into strings and ints for the AIDL call, and the widget
				// service rebuilds a MessageAlert from them; a null roster model throws here and
				// is caught below.
				widgetServiceCall.messageAlert(
						getPackageName(), 
						model.getAlertType().getNumber(), 
						model.getRoomId(), 
						model.getRoomType().getNumber(), 
						model.getFromRosterModel().getMemberNo(), 
						model.getFromRosterModel().getProfileUrlKey(), 
						model.getCurrentUnreadAllCount()
						);
				// Cleared only after the remote call returns; if the call throws, keepAlert keeps
				// its previous value.
				keepAlert = null;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doBindWidget(){
		// The service is matched by action; setPackage limits resolution to this app's own
		// package.
		Intent bindIntent = new Intent("com.fenvozo.messenger.MessengerWidgetService");
		bindIntent.setPackage(getPackageName());

		if (isServiceRunning(getApplicationContext(), "com.smilegate.megamessenger.service.MessengerWidgetService")) {
			Logger.e(TAG,"-->service already is running");
		} else {
			Logger.e(TAG,"-->service will be started.");
			// A started service keeps running after this service unbinds in onDestroy.
			startService(bindIntent);
		}

		// A false result means no service matched, and mConnection is never called.
		if (bindService(bindIntent, mConnection,	Context.BIND_AUTO_CREATE)) {
			Logger.e(TAG,"Service bound");
		} else {
			Logger.e(TAG,"Service not bound");
		}
	}
	
	 private boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports; the loop compares
        // class names exactly and stops at the first match.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        
		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceName.equals(runningServiceInfo.service.getClassName())){
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
	
	public static ActiveState getActiveState() {
		return activeState;
	}

	public static void setActiveState(ActiveState state) {
		activeState = state;
	}
	
	/**
	 * Asks the widget service to drop its view. It does nothing when not bound, and remote
	 * failures are only logged.
	 */
	public void removeWidget() {
		Logger.e(TAG,"removeWidget");
		try {
			if (widgetServiceCall != null)
				widgetServiceCall.removeWidgetView();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Handler widgetHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_SHOW_WIDGET:
				Logger.e(TAG,"MSG_WHAT_SHOW_WIDGET");
				// The view is built from the alert made in eventReceiver, which carries only a
				// room id and room type.
				messengerWidgetView =  new MessengerWidgetView(getApplicationContext(), (MessageAlert) msg.obj, true, viewCloseListener);
				break;
			case MSG_WHAT_DISMISS_WIDGET:
				// Dismissal clears both the in-app view and the widget service's view.
				Logger.e(TAG,"MSG_WHAT_DISMISS_WIDGET");
				removeWidgetView();
				removeWidget();
				break;
			case MSG_WHAT_SCREEN_ON:
				// Restarts this service with the stored state only when an activity is running or
				// the in-app widget is visible, so onStartCommand reruns the connect logic for
				// that state.
				if (PhoneUtils.isActivityRunning(getApplicationContext()) ||
						(messengerWidgetView != null && messengerWidgetView.getVisibility() == View.VISIBLE)) {
					Intent intent = new Intent(getApplicationContext(), MessengerService.class);
					intent.putExtra(EXTRA_ACTIVE_STATE, getActiveState().getNumber());
					startService(intent);
				}
				break;
			case MSG_WHAT_SCREEN_OFF:
				// Screen off always schedules a disconnect three minutes later; an Active or
				// External start, or a Pause start while an activity is running, cancels it.
				sendDisconnectMsg();
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	private ViewCloseListener viewCloseListener = new ViewCloseListener() {
		
		@Override
		public void onClose(View view) {
			// Close and back send the same action and differ only in the EXTRA_CLOSE_TYPE value.
			Intent intent = new Intent("stove.widget.close");
			intent.putExtra("EXTRA_CLOSE_TYPE", "onClose");
			sendBroadcast(intent);
		}
		
		@Override
		public void onBack(View view) {
			Intent intent = new Intent("stove.widget.close");
			intent.putExtra("EXTRA_CLOSE_TYPE", "onBack");
			sendBroadcast(intent);
		}
	};
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction(); 
			// The action is prefixed with this app's package name, matching the filter in
			// registerEventReceiver; room id and type come from the extras.
			if (action.equals(c.getPackageName() + ".WidgetReceiver")) {
				
				MessageAlert model = new MessageAlert();
				model.setRoomId(intent.getExtras().getString(EXTRA_ROOM_ID));
				model.setRoomType(RoomType.get(intent.getExtras().getInt(EXTRA_ROOM_TYPE)));
				
				Message msg = new Message();
				msg.obj = model;
				msg.what = MSG_WHAT_SHOW_WIDGET;
				widgetHandler.sendMessage(msg);
				
			} else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
				// Manager info is fetched again only while logged in.
				if (ConnectionManager.getInstance(getApplicationContext()).isLogin()) {
					// 시간이 바뀌면 매니저 정보를 다시 받는다.
					ConnectionManager.getInstance(getApplicationContext()).getManagerInfo();
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				widgetHandler.sendEmptyMessage(MSG_WHAT_SCREEN_ON);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				widgetHandler.sendEmptyMessage(MSG_WHAT_SCREEN_OFF);
			}
		}
	};
	
	private void registerEventReceiver(){
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getPackageName() + ".WidgetReceiver");
			intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
			intentFilter.addAction(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(eventReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unRegisterEventReceiver(){
		try {
			unregisterReceiver(eventReceiver);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void removeWidgetView() {
		try {
			if (messengerWidgetView != null) {
				// Nulling the field makes a repeated dismiss a no-op.
				messengerWidgetView.destroy(true);
				messengerWidgetView  = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
