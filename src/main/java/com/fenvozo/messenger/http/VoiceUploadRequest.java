/*
 * Sends a recorded voice clip to a chat room in two stages. The constructor stores an outgoing
 * message locally with status UploadingFile and starts the upload at once, and the XMPP packet is
 * sent only after a successful upload. The upload is a multipart POST of the file from the voice
 * directory with an Authorization header. Authentication failures trigger an access-token refresh
 * and another upload, counted in mRetryCount; every other failure marks the stored message
 * UploadingFail. The constructor is the only public member, so all work follows from construction.
 */
package com.fenvozo.messenger.http;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.WorkResultListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RequestManager;
import com.fenvozo.messenger.model.AccountModel;
import com.fenvozo.messenger.model.AttachModel;
import com.fenvozo.messenger.model.MegaMessage;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.xmpp.extension.FileExtension;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.Nick;
import org.json.JSONObject;

public class VoiceUploadRequest {
	private Context mContext;
	private MegaMessage mMessage;
	private String mFilename;
	/**
	 * Counts the uploads started after a token refresh; with the check in refreshAccessToken, at
	 * most three of them are allowed.
	 */
	private int mRetryCount = 0;
	
	public VoiceUploadRequest(Context context, String filename, String roomId, String unReadListString, RoomType roomType) {
		mContext = context;
		mFilename = filename;
		// The room id becomes a bare address on the chat host; Single rooms send as chat, and all
		// others send as groupchat.
		Message message = new Message(roomId + "@" + Define.CHAT_SERVER_HOST);
		if (roomType == RoomType.Single) {
			message.setType(Message.Type.chat);
		} else {
			message.setType(Message.Type.groupchat);
		}
		message.setFrom(MessengerSDK.getInstance().getAccountModel(context).getMemberNoAddress());
		message.addExtension(new Nick(MessengerSDK.getInstance().getAccountModel(context).getCharacterName()));

		mMessage = new MegaMessage();
		mMessage.setMessage(message);
		mMessage.setSendStatus(SendState.UploadingFile);
		mMessage.setUnReadUser(unReadListString);
		mMessage.setMessageType(MessageType.voice);

		FileExtension packetExtension = new FileExtension("voice", filename);
		message.addExtension(packetExtension);

		AttachModel attachFile = new AttachModel(MessageType.voice, filename);
		mMessage.addAttachFile(attachFile);

		mMessage.setTimeStamp(ConnectionManager.getInstance(context).getMessengerTime());
		// The message is stored before the upload starts, and every later status update refers to
		// it by its packet id.
		if (roomType == RoomType.Single) {
			MessageManager.insertSendSingleMessage(mContext, mMessage);
		} else {
			MessageManager.insertSendMultiMessage(mContext, mMessage);
		}
		mRetryCount = 0;
		uploadVoiceFile();
	}

	private void refreshAccessToken() {
		RequestUtils.requestRefresAccessToken(mContext, new WorkResultListener<AccountModel>() {
			@Override
			public void onResult(AccountModel returnValue) {
				// Trace: the first upload is rejected, a refresh runs, the count goes from 0 to 1
				// and a second upload starts. This repeats until the fourth upload is rejected;
				// the refresh that follows finds the count at 3 and marks the message failed, so
				// at most four uploads and four refreshes happen.
				if (mRetryCount < 3) {
					mRetryCount++;
					uploadVoiceFile();
				} else {
					failUploadVoice();
				}
			}

			@Override
			public void onFail(int errorCode, String errorMsg) {
				failUploadVoice();
			}
		});
	}

	private void uploadVoiceFile() {
		MultipartRequest multipartRequest = new MultipartRequest(Define.FILE_VOICE_UPLOAD_SERVER, new Response.Listener<String>() {
			public void onResponse(String response) {
				// Stays -1 when the body is not JSON or has neither key, which falls to the
				// failure branch; code takes precedence over return_code.
				int code = -1;
				try {
					JSONObject responseObject = new JSONObject(response);
					if (responseObject.has("code")) {
						code = responseObject.optInt("code");
					} else if (responseObject.has("return_code")) {
						code = responseObject.optInt("return_code");
					}
				} catch (Exception e) {
				}
				switch (code) {
				case 0:
					sendVoiceMessage();
					break;
				case 90001:
					refreshAccessToken();
					break;
				default:
					failUploadVoice();
					break;
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				try {
					// Only logs the error body; a missing networkResponse throws here and is
					// caught.
					String jsonString = new String(error.networkResponse.data);
					Log.i("", jsonString);
				} catch (Exception e) {
					Log.e("", "", e);
				}
				// no network response (e.g. timeout or no connection) counts as a plain failure
				switch (error.networkResponse != null ? error.networkResponse.statusCode : -1) {
				case 401:
				case 405:
					refreshAccessToken();
					break;
				default:
					failUploadVoice();
					break;
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The token is read when Volley asks for headers, not when the request is built,
				// so an upload after a refresh uses whatever token the SDK returns at that moment.
				headers.put("Authorization", MessengerSDK.getInstance().getAccountModel(mContext).getAccessToken());
				return headers;
			}
		};
		multipartRequest.addFile(mFilename, new File(Define.MEGA_VOICE_PATH + "/" + mFilename), "video/mp4");
		multipartRequest.addString("key", mFilename);
		// A 30 second timeout with one Volley-level retry, separate from the token-refresh retries
		// counted in mRetryCount.
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		RequestManager.getInstance(mContext).addToRequestQueue(multipartRequest);
	}
	
	private void sendVoiceMessage() {
		// The packet is sent in either case; the login state only decides whether the stored
		// status becomes Sended or Sending.
		if (ConnectionManager.getInstance(mContext).isLogin()) {
			MessageManager.updateSendMessageStatus(mContext, mMessage.getMessage().getPacketID(), SendState.Sended, null);
		} else {
			MessageManager.updateSendMessageStatus(mContext, mMessage.getMessage().getPacketID(), SendState.Sending, null);
		}

		ConnectionManager.getInstance(mContext).sendPacket(mMessage.getMessage(), true);
	}
	
	private void failUploadVoice() {
		MessageManager.updateSendMessageStatus(mContext, mMessage.getMessage().getPacketID(), SendState.UploadingFail, null);
	}
}
