package com.fenvozo.messenger.sdk;

import android.content.Context;
import android.content.Intent;

import com.fenvozo.messenger.listener.MessengerListener;
import com.fenvozo.messenger.listener.ViewCloseListener;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.MessageAlert;
import com.fenvozo.messenger.notifier.MessengerUnReadCountNotifier;
import com.fenvozo.messenger.service.MessengerService;
import com.fenvozo.messenger.state.ActiveState;
import com.fenvozo.messenger.state.OpenRoomType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.util.LoggerService;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.view.MessengerChatRoomView;
import com.fenvozo.messenger.view.MessengerMainView;
import com.fenvozo.messenger.view.MessengerWidgetView;

/**
 * The game's entry to the messenger. The game sets the signed-in account, the launching zone and its
 * alert listener, tells the SDK when its Activity resumes and pauses (the messenger connects while
 * the game is active and disconnects 3 min after it pauses), and opens the messenger's screens.
 */
public class MessengerSDK {

	private static MessengerSDK instance;

	private AccountModel accountModel;
	private String launchingZone;
	private MessengerListener internalAlertListener;
	private MessengerListener externalAlertListener;

	public static synchronized MessengerSDK getInstance() {
		if (instance == null) {
			instance = new MessengerSDK();
		}
		return instance;
	}

	/**
	 * The game's badge follows the unread count whenever the screens change it.
	 */
	private MessengerSDK() {
		MessengerUnReadCountNotifier.addUnReadObserver(new MessengerUnReadCountNotifier.ChangeUnReadCountObserver() {
			@Override
			public void update(int unreadCount) {
				MessengerListener listener = internalAlertListener;
				if (listener != null) {
					listener.updateUnreadCount(unreadCount);
				}
			}
		});
	}

	public AccountModel getAccountModel(Context context) {
		return accountModel;
	}

	public void setAccountModel(AccountModel accountModel) {
		this.accountModel = accountModel;
	}

	public boolean hasAccountMemberNo(Context context) {
		AccountModel model = getAccountModel(context);
		return model != null && !P.isNull(model.getMemberNo());
	}

	public String getLaunchingZone() {
		return launchingZone;
	}

	/**
	 * qa, dev, sandbox or live; analytics are sent only once it is set.
	 */
	public void setLaunchingZone(Context context, String launchingZone) {
		this.launchingZone = launchingZone;
		LoggerService.getInstance(context).setApiZone(launchingZone);
	}

	public MessengerListener getInternalAlertListener() {
		return internalAlertListener;
	}

	public void setInternalAlertListener(MessengerListener internalAlertListener) {
		this.internalAlertListener = internalAlertListener;
	}

	/**
	 * The game's Activity resumed: the messenger connects and logs in.
	 */
	public void onResume(Context context) {
		startService(context, ActiveState.Active);
	}

	/**
	 * The game's Activity paused: the messenger disconnects 3 min later unless it resumes.
	 */
	public void onPause(Context context) {
		startService(context, ActiveState.Pause);
	}

	private void startService(Context context, ActiveState activeState) {
		Intent intent = new Intent(context, MessengerService.class);
		intent.putExtra(MessengerService.EXTRA_ACTIVE_STATE, activeState.getNumber());
		context.startService(intent);
	}

	/**
	 * Opens the main screen on the game's Activity.
	 */
	public void openMessenger(Context activityContext, ViewCloseListener viewCloseListener) {
		new MessengerMainView(activityContext, OpenRoomType.DefaultRoom, viewCloseListener);
	}

	/**
	 * The quick-reply widget for an alert's room, on the game's Activity (call it on the UI
	 * thread; onAlert comes on a worker thread).
	 */
	public void openMessengerWidget(Context activityContext, MessageAlert messageAlert, ViewCloseListener viewCloseListener) {
		new MessengerWidgetView(activityContext, messageAlert, false, viewCloseListener);
	}

	public void openMessengerRoomWindow(Context context, String roomId, RoomType roomType, OpenRoomType openType, ViewCloseListener viewCloseListener) {
		new MessengerChatRoomView(context, roomId, roomType, openType, null, viewCloseListener);
	}

	/**
	 * MessengerService's relay to the out-of-game overlay, for alerts while no game is in front.
	 */
	public void setOnExternalAlertListener(MessengerListener externalAlertListener) {
		this.externalAlertListener = externalAlertListener;
	}

	public MessengerListener getExternalAlertListener() {
		return externalAlertListener;
	}
}
