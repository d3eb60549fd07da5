/*
 * Bound service that shows an external widget control view for alerts sent through the
 * MessengerWidgetServiceCall AIDL interface. messageAlert runs on a binder thread: it rebuilds a
 * MessageAlert and RosterModel from the flattened arguments and posts them to
 * messengerWidgetConnectHandler. That handler creates the view for the first alert and updates it
 * for later ones. The remote removeWidgetView call, the remove broadcast and onDestroy each tear
 * the view down through removeExternalWidgetControlView, which runs on the main thread in each of
 * these paths.
 */
package com.fenvozo.messenger.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;

import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.state.MessageAlertType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.PhoneUtils;
import com.fenvozo.messenger.view.MessengerExternalWidgetControlView;

public class MessengerWidgetService extends Service {
	private static final String TAG = "MessengerWidgetService";
	/**
	 * 0x101 is 257.
	 */
	private final static int MSG_WHAT_OPEN_WIDGET_CONTROLVIEW 	= 0x101;
	
	@Override
	public void unbindService(ServiceConnection conn) {
		Logger.e(TAG, "unbindService()");
		super.unbindService(conn);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return super.bindService(service, conn, flags);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client that binds receives the same stub instance.
		return binder;
	}

	// 외부 클라이언트와 통신을 위한 aidl;
	private MessengerWidgetServiceCall.Stub binder = new MessengerWidgetServiceCall.Stub() {
		@Override
		public void messageAlert(String packageName, int alertTypeNum, String roomId, int roomTypeNum,
				String memberNo, String profileUrlKey, int unReadAllCount) throws RemoteException {
			Logger.i(TAG, "call Package : " + packageName);
			
			// While PhoneUtils.isStoveGameRunning reports true, an alert removes any shown view
			// instead of displaying one.
			if (PhoneUtils.isStoveGameRunning(getApplicationContext())) { // 게임이 실행중일때.
				// This is the stub's own removeWidgetView, so the removal is also posted to the
				// main thread.
				removeWidgetView();
			} else {
				MessageAlert alert = new MessageAlert();
				alert.setAlertType(MessageAlertType.get(alertTypeNum));
				alert.setRoomId(roomId);
				alert.setRoomType(RoomType.get(roomTypeNum));
				alert.setCurrentUnreadAllCount(unReadAllCount);

				RosterModel model = new RosterModel();
				model.setMemberNo(memberNo);
				model.setProfileUrlKey(profileUrlKey);
				alert.setFromRosterModel(model);
				
				// The caller's package name travels with the alert and is handed to the view when
				// it is created.
				alert.setCallPackageName(packageName);
				
				Message msg = new Message();
				msg.what = MSG_WHAT_OPEN_WIDGET_CONTROLVIEW;
				msg.obj  = alert;
				// Hands the rebuilt alert from the binder thread to the main-thread handler, which
				// touches the view.
				messengerWidgetConnectHandler.sendMessage(msg);
			}
		}
		
		@Override
		public void removeWidgetView() throws RemoteException {
			Logger.i(TAG, "removeExternalWidgetView()");
			// A remote client calls on a binder thread; the view is removed on the main thread.
			messengerWidgetConnectHandler.post(new Runnable() {
				@Override
				public void run() {
					removeExternalWidgetControlView();
				}
			});
		}
	};
	
	private Handler messengerWidgetConnectHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_OPEN_WIDGET_CONTROLVIEW:
				final MessageAlert alert = (MessageAlert) msg.obj;
				// The first alert creates the view; later alerts reuse it through setUpdateView
				// until it is closed or removed.
				if (mExternalWidgetControlView == null) {
					mExternalWidgetControlView = new MessengerExternalWidgetControlView(getApplicationContext(), alert.getCallPackageName(), alert, new ViewCloseListener() {
						
						@Override
						public void onClose(View view) {
							// Nulling the reference on close makes the next alert build a new
							// view.
							mExternalWidgetControlView = null;
						}
						
						@Override
						public void onBack(View view) {
						}
					});
				} else {
					mExternalWidgetControlView.setUpdateView(alert);
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerControlReceiver();
	}

	@Override
	public void onDestroy() {
		unRegisterControlReceiver();
		removeExternalWidgetControlView();
		super.onDestroy();
	}
	
	private MessengerExternalWidgetControlView mExternalWidgetControlView;				// 외부 앱에서 왔을때 처리한다.
	
	private void removeExternalWidgetControlView() {
		// The null check makes repeated removal harmless, for example a remote remove followed by
		// onDestroy.
		if (mExternalWidgetControlView != null) {
			mExternalWidgetControlView.destroy();
			mExternalWidgetControlView = null;
		}
	}
	
	private void registerControlReceiver(){
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("stove.widgetControlReceiver.remove");
			registerReceiver(widgetControlReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void unRegisterControlReceiver(){
		try {
			unregisterReceiver(widgetControlReceiver);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private BroadcastReceiver widgetControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// The receiver is registered for this single action in onCreate and runs on the main
			// thread, so it can destroy the view directly.
			if (intent.getAction().equals("stove.widgetControlReceiver.remove")) {
				removeExternalWidgetControlView();
			}
		}
	};
}
