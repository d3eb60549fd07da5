/*
 * Turns rows of a chat message cursor into list items: a centred guide line for join, exit and
 * invite events, an outgoing bubble for the account's own messages, or an incoming bubble with
 * avatar, sender name and game label. newView inflates the item layout once, looks up every child
 * view into a ViewHolder and stores it as a keyed tag; bindView then shows, hides and fills those
 * recycled views for each row by message type and send state. bindView also leaves position,
 * packet id and link tags on clickable views, which the shared click listener reads back to play
 * voice or emoticons, resend or delete failed messages, and answer or open help messages. Parsed
 * help messages are cached by packet id in a map that binding and clicks both use, and a tick
 * listener counts down the time limit of incoming help requests.
 */
package com.fenvozo.messenger.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenvozo.messenger.listener.EmoticonListener;
import com.fenvozo.messenger.manager.ConnectionManager;
import com.fenvozo.messenger.manager.EmoticonManager;
import com.fenvozo.messenger.manager.GameListInfoManager;
import com.fenvozo.messenger.manager.MessageManager;
import com.fenvozo.messenger.manager.RoomManager;
import com.fenvozo.messenger.manager.RosterManager;
import com.fenvozo.messenger.manager.VoicePlayManager;
import com.fenvozo.messenger.model.EmoticonItem;
import com.fenvozo.messenger.model.HelpMessageModel;
import com.fenvozo.messenger.model.RosterModel;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.state.MessageType;
import com.fenvozo.messenger.state.RoomType;
import com.fenvozo.messenger.state.SendState;
import com.fenvozo.messenger.state.VoicePlayState;
import com.fenvozo.messenger.util.DateFormatHelper;
import com.fenvozo.messenger.util.ImageCache;
import com.fenvozo.messenger.util.Logger;
import com.fenvozo.messenger.util.P;
import com.fenvozo.messenger.view.MessengerChatRoomView;
import com.fenvozo.messenger.view.MessengerWidgetView;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The cursor must supply every column read here (msg_from, message, msg_date, msgId,
 * msg_message_type, msg_attach, unread_userlist, msg_send_state, msg_thread_type,
 * sender_member_no, msg_resource, sender_nick, msg_to), because each read uses
 * getColumnIndexOrThrow and throws on a missing column.
 */
public class MessageAdapter extends CursorAdapter {
	private static final String TAG = "ChatMessageAdapter";

	private LayoutInflater mInflater;

	/**
	 * Layout inflated for every list item; it must contain the views newView looks up and then
	 * calls methods on, such as btn_fail and the voice views, or newView throws a
	 * NullPointerException.
	 */
	private int layoutResource;
	/**
	 * Optional receiver for emoticon taps; while it is null, tapping an emoticon does nothing.
	 */
	private EmoticonListener emoticonPlayListener;

	/**
	 * In quick rooms the sender game label is hidden, incoming help messages show no time and the
	 * help countdown uses smaller text.
	 */
	private boolean isQuick = false;

	private Context mContext;

	/**
	 * Read only when a voice tap starts playback, so a change through setGroup affects the next
	 * playback, not rows already bound.
	 */
	private boolean isGroup = false;

    /**
     * 도움 요청 및 응답, 링크 정보에 대한 캐시
     */
    private HashMap<String, HelpMessageModel> helpMessageCache = new HashMap<>();

	/**
	 * autoRequery is handed to CursorAdapter unchanged; the inflater is fetched once here and
	 * reused by every newView call.
	 */
	public MessageAdapter(Context context, Cursor c, boolean autoRequery, int layout, boolean isGroup, boolean isQuickRoom) {
		super(context, c, autoRequery);
		layoutResource = layout;
		this.isQuick = isQuickRoom;
		this.isGroup = isGroup;
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Does not trigger a rebind; the new value is picked up on the next voice playback.
	 */
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * Binds one cursor row into a recycled item view. Because views are reused, every branch
	 * explicitly sets the visibility of each sibling it could conflict with; a branch that skips a
	 * view leaves whatever the previous row set there.
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		// The holder was stored under the ids_holder key by newView; a view that did not come from
		// newView would give null here and fail on the next line.
		ViewHolder holder = (ViewHolder) v.getTag(P.getIdsId(mContext, "ids_holder"));
		// Kept for the date-separator check at the end, which compares this row's date with the
		// row before it.
		int pos = cursor.getPosition();
		String from = cursor.getString(cursor.getColumnIndexOrThrow("msg_from"));
		String msg = cursor.getString(cursor.getColumnIndexOrThrow("message"));
		long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow("msg_date"));
		String msgPacketId = cursor.getString(cursor.getColumnIndexOrThrow("msgId"));
		// time is the bubble timestamp and guideName the day label; tvGuide gets the day label
		// first so ordinary messages can use it as a date separator, while the system-message
		// branches below overwrite it.
		String time = DateFormatHelper.getTime(context, dateTime);
		String guideName = DateFormatHelper.getDate(context, dateTime);
		holder.tvGuide.setText(guideName);
		MessageType msgType = MessageType.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_message_type")));
		// What attach holds depends on the type: a member number for join and exit, the invite
		// text argument, a voice file, an emoticon key or help-message XML.
		String attach = cursor.getString(cursor.getColumnIndexOrThrow("msg_attach"));

		// Join, exit and invite rows show only the guide line, and they skip the date-separator
		// check at the end, so their guide line is always visible.
		if (msgType == MessageType.InMsg) {
			holder.tvGuide.setVisibility(View.VISIBLE);
			holder.rlReceivedParentLayout.setVisibility(View.GONE);
			holder.rlSendParentLayout.setVisibility(View.GONE);
			// Looks the member up in the roster; without an entry the raw attach value is put into
			// the text instead of a display name.
			RosterModel model = RosterManager.getInstance().getRosterModel(attach);
			if (model == null) {
				holder.tvGuide.setText(String.format(P.getString(context, "roomsystenmessage_ui_label_in"), attach));
			} else {
				holder.tvGuide.setText(String.format(P.getString(context, "roomsystenmessage_ui_label_in"), model.getDisplayName()));
			}
		} else if (msgType == MessageType.OutMsg) {
			holder.tvGuide.setVisibility(View.VISIBLE);
			holder.rlReceivedParentLayout.setVisibility(View.GONE);
			holder.rlSendParentLayout.setVisibility(View.GONE);
			RosterModel model = RosterManager.getInstance().getRosterModel(attach);
			if (model == null) {
				holder.tvGuide.setText(String.format(P.getString(context, "roomsystenmessage_ui_label_exit"), attach));
			} else {
				holder.tvGuide.setText(String.format(P.getString(context, "roomsystenmessage_ui_label_exit"), model.getDisplayName()));
			}
		} else if (msgType == MessageType.InviteMsg) {
			// Invite text uses attach as it is, with no roster lookup.
			holder.tvGuide.setVisibility(View.VISIBLE);
			holder.rlReceivedParentLayout.setVisibility(View.GONE);
			holder.rlSendParentLayout.setVisibility(View.GONE);
			holder.tvGuide.setText(String.format(P.getString(context, "roomsystenmessage_ui_label_invite"), attach));
		} else {
			// Hidden here and re-shown at the end only when this row starts a new day.
			holder.tvGuide.setVisibility(View.GONE);
			// A row is outgoing when its sender equals the logged-in account's member number;
			// otherwise it is rendered as received.
			if (from.equals(MessengerSDK.getInstance().getAccountModel(mContext).getMemberNo())) {
				holder.rlSendParentLayout.setVisibility(View.VISIBLE);
				holder.rlReceivedParentLayout.setVisibility(View.GONE);
				holder.tvSendMsg.setText(msg);
				holder.tvSendTime.setText(time);

				// A null or empty list leaves unreadCount at 0, which later hides the unread
				// badge.
				String memberNoList = cursor.getString(cursor.getColumnIndexOrThrow("unread_userlist"));
				int unreadCount = 0;
				if (memberNoList != null && memberNoList.length() > 0) {
					unreadCount = RoomManager.getInstance().unReadCount(memberNoList);
				}
				SendState sendState = SendState.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_send_state")));
				// Chooses which part of the outgoing bubble is visible; each case also hides the
				// help layout and the other attachment views left over from a recycled row.
				switch (msgType) {
					case image:
						holder.rlSendHelpLayout.setVisibility(View.GONE);
						holder.rlSendAttachParentLayout.setVisibility(View.VISIBLE);
						holder.tvSendMsg.setVisibility(View.GONE);
						holder.ivSendEmoticonView.setVisibility(View.GONE);
						holder.rlSendImageLayout.setVisibility(View.VISIBLE);
						holder.ivSendVoiceLayout.setVisibility(View.GONE);
						holder.cmSendVoicePlayTime.setVisibility(View.GONE);
						break;
					case voice:
						holder.rlSendHelpLayout.setVisibility(View.GONE);
						holder.rlSendAttachParentLayout.setVisibility(View.VISIBLE);
						holder.tvSendMsg.setVisibility(View.GONE);
						holder.ivSendEmoticonView.setVisibility(View.GONE);
						holder.rlSendImageLayout.setVisibility(View.GONE);
						// The balloon is set again because the Emoticon case makes this same
						// recycled bubble transparent.
						holder.rlSendBubbleLayout.setBackgroundResource(P.getDrawableId(mContext, "me_talk_balloon"));
						holder.ivSendVoiceLayout.setVisibility(View.VISIBLE);
						holder.cmSendVoicePlayTime.setVisibility(View.VISIBLE);
						// When this row's file is the one VoicePlayManager holds: while playing,
						// the pause icon is shown and the manager is given these views so progress
						// keeps updating in the recycled row; paused keeps the elapsed text;
						// stopped resets to the play label.
						if (VoicePlayManager.getInstance().equalPlayVoiceFile(attach)) {
							if (VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Play) {
								holder.ivSendVoiceLayout.setBackgroundResource(P.getDrawableId(mContext, "messenger_pause_icon"));
								VoicePlayManager.getInstance().updateView(holder.ivSendVoiceLayout, holder.cmSendVoicePlayTime);
							} else {
								holder.ivSendVoiceLayout.setBackgroundResource(P.getDrawableId(mContext, "messenger_play_icon"));
								holder.cmSendVoicePlayTime.stop();
								if (VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Stop) {
									holder.cmSendVoicePlayTime.setText(P.getStringId(mContext, "quickvoice_ui_label_play"));
								}
							}
						} else {
							holder.ivSendVoiceLayout.setBackgroundResource(P.getDrawableId(mContext, "messenger_play_icon"));
							holder.cmSendVoicePlayTime.stop();
							holder.cmSendVoicePlayTime.setText(P.getStringId(mContext, "quickvoice_ui_label_play"));
						}
						// The click listener reads this position to fetch the row again; it is
						// only set for voice rows, so only those can be handled on tap.
						holder.ivSendVoiceLayout.setTag(P.getIdsId(mContext, "ids_pos"), cursor.getPosition());
						break;
					case Emoticon:
						holder.rlSendHelpLayout.setVisibility(View.GONE);
						holder.rlSendAttachParentLayout.setVisibility(View.VISIBLE);
						holder.tvSendMsg.setVisibility(View.GONE);
						holder.rlSendBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
						holder.ivSendEmoticonView.setVisibility(View.VISIBLE);
						holder.rlSendImageLayout.setVisibility(View.GONE);
						holder.ivSendVoiceLayout.setVisibility(View.GONE);
						holder.cmSendVoicePlayTime.setVisibility(View.GONE);
						// The emoticon item is looked up twice, once for the null check and once
						// to load its thumbnail; with no item only an error is logged and no image
						// is loaded.
						if (EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach) != null) {
							EmoticonItem item = EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach);
							ImageCache.getInstance(mContext).loadWithUrl(item.getEmoticonThumbPath(), item.getEmoticonThumbUrl(), holder.ivSendEmoticonView);
						} else {
							Logger.e(TAG, "emoticon file is not found");
						}
						// Position tag for the emoticon tap, read back by the click listener.
						holder.ivSendEmoticonView.setTag(P.getIdsId(mContext, "ids_pos"), cursor.getPosition());
						break;
                    case HelpMessage: {
                        //도움 요청 및 응답 처리
                        holder.rlSendHelpBtnLayout.setTag(P.getIdsId(context, "ids_packet_id"), msgPacketId);

                        HelpMessageModel helpMessageModel;
                        // XML is parsed once per packet id; a failed parse returns null, which is
                        // not cached, so the same XML is parsed again on every bind.
                        if (!helpMessageCache.containsKey(msgPacketId)) {
                            //캐시에 날 정보가 없으면 추가해둔다
                            helpMessageModel = MessageManager.convertXmlToHelpMessage(attach);
                            if (helpMessageModel != null) {
                                //본 값이 정상적일 때만 추가한다.
                                helpMessageCache.put(msgPacketId, helpMessageModel);
                            }
                        } else {
                            //있으면 사용한다.
                            helpMessageModel = helpMessageCache.get(msgPacketId);
                        }

                        // When parsing failed, none of the content fields below are updated, and
                        // only the visibility changes after this block run.
                        if (helpMessageModel != null) {
                            if (!P.isNull(helpMessageModel.getImageUrl())) {
                                holder.ivSendHelpImg.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(helpMessageModel.getDecodeImageUrl()).fitCenter().into(holder.ivSendHelpImg);
                            } else {
                                holder.ivSendHelpImg.setVisibility(View.GONE);
                            }
                            // For "none" messages the button shows the message's own title; for
                            // "action" messages the title is replaced by the game name further
                            // down.
                            if (helpMessageModel.getType().equals("none")) {
                                if (!P.isNull(helpMessageModel.getTitle())) {
                                    holder.tvSendHelpBtnTitle.setVisibility(View.VISIBLE);
                                    holder.tvSendHelpBtnTitle.setText(helpMessageModel.getDecodeTitle());
                                } else {
                                    holder.tvSendHelpBtnTitle.setVisibility(View.GONE);
                                }
                            }
                            // With a game id, the icon shows only if the game list knows an icon
                            // URL, and the name falls back to the raw game id when no game name is
                            // found.
                            if (!P.isNull(helpMessageModel.getGameId())) {
                                String helpGameIconUrl = GameListInfoManager.getInstance().getGameIcon(helpMessageModel.getGameId());
                                if (!P.isNull(helpGameIconUrl)) {
                                    holder.ivSendHelpBtnGameIcon.setVisibility(View.VISIBLE);
                                    Glide.with(mContext).load(helpGameIconUrl).into(holder.ivSendHelpBtnGameIcon);
                                } else {
                                    holder.ivSendHelpBtnGameIcon.setVisibility(View.GONE);
                                }
                                String helpGameName = GameListInfoManager.getInstance().getGameIdToGameName(helpMessageModel.getGameId());
                                holder.tvSendHelpGameName.setVisibility(View.VISIBLE);
                                if (!P.isNull(helpGameName)) {
                                    if (helpMessageModel.getType().equals("action")) {
                                        holder.tvSendHelpBtnTitle.setVisibility(View.VISIBLE);
                                        holder.tvSendHelpBtnTitle.setText(helpGameName);
                                    }
                                    holder.tvSendHelpGameName.setText(helpGameName);
                                } else {
                                    if (helpMessageModel.getType().equals("action")) {
                                        holder.tvSendHelpBtnTitle.setVisibility(View.VISIBLE);
                                        holder.tvSendHelpBtnTitle.setText(helpMessageModel.getGameId());
                                    }
                                    holder.tvSendHelpGameName.setText(helpMessageModel.getGameId());
                                }
                            } else {
                                holder.ivSendHelpBtnGameIcon.setVisibility(View.GONE);
                                holder.tvSendHelpGameName.setVisibility(View.GONE);
                            }
                            if (!P.isNull(helpMessageModel.getDesc())) {
                                holder.tvSendHelpDesc.setVisibility(View.VISIBLE);
                                holder.tvSendHelpDesc.setText(helpMessageModel.getDesc());
                            } else {
                                holder.tvSendHelpDesc.setVisibility(View.GONE);
                            }

                            // Stored with the single-argument setTag, separate from the keyed
                            // packet id tag set above.
                            holder.rlSendHelpBtnLayout.setTag(helpMessageModel.getDecodeLink());
                        }
                        // Help rows show only the help layout; the text and attachment views are
                        // hidden.
                        holder.rlSendHelpLayout.setVisibility(View.VISIBLE);
                        holder.rlSendAttachParentLayout.setVisibility(View.GONE);
                        holder.tvSendMsg.setVisibility(View.GONE);
                        holder.ivSendEmoticonView.setVisibility(View.GONE);
                        holder.rlSendImageLayout.setVisibility(View.GONE);
                        holder.ivSendVoiceLayout.setVisibility(View.GONE);
                        holder.cmSendVoicePlayTime.setVisibility(View.GONE);
                    }
                    break;
					// Plain text: the balloon background is restored since an Emoticon row may
					// have made this bubble transparent.
					default:
						holder.rlSendHelpLayout.setVisibility(View.GONE);
						holder.rlSendAttachParentLayout.setVisibility(View.GONE);
						holder.tvSendMsg.setVisibility(View.VISIBLE);
						holder.rlSendBubbleLayout.setBackgroundResource(P.getDrawableId(mContext, "me_talk_balloon"));
						break;
				}
				// Status area: sending shows a spinner, a failure shows the retransfer controls,
				// and a sent message shows its time plus the unread count.
				switch (sendState) {
					case Sending:
					case UploadingFile:
						holder.tvSendTime.setVisibility(View.GONE);
						holder.progressSending.setVisibility(View.VISIBLE);
						holder.llRetransfer.setVisibility(View.GONE);
						holder.tvReadCount.setVisibility(View.GONE);
						break;
					case Fail:
					case UploadingFail:
						holder.tvSendTime.setVisibility(View.GONE);
						holder.progressSending.setVisibility(View.GONE);
						// Both failure buttons carry the row position so the click listener can
						// read that row's state, ids and attachment.
						holder.btnSendFail.setTag(P.getIdsId(mContext, "ids_pos"), cursor.getPosition());
						holder.btnMsgDel.setTag(P.getIdsId(mContext, "ids_pos"), cursor.getPosition());
						holder.llRetransfer.setVisibility(View.VISIBLE);
						holder.tvReadCount.setVisibility(View.GONE);
						break;
					case Sended:
						holder.tvSendTime.setVisibility(View.VISIBLE);
						holder.progressSending.setVisibility(View.GONE);
						holder.llRetransfer.setVisibility(View.GONE);
						// For example an unread list that RoomManager counts as 2 shows "2"; a
						// count of 0 hides the badge.
						if (unreadCount > 0) {
							holder.tvReadCount.setVisibility(View.VISIBLE);
							holder.tvReadCount.setText(String.valueOf(unreadCount));
						} else {
							holder.tvReadCount.setVisibility(View.GONE);
						}
						break;
				}
			} else {
				// In single rooms the sender is msg_from; in multi rooms it is the
				// sender_member_no column; any other room type leaves senderMemberNo null.
				RoomType threadType = RoomType.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_thread_type")));
				String senderMemberNo = null;
				switch (threadType) {
					case Single:
						senderMemberNo = cursor.getString(cursor.getColumnIndexOrThrow("msg_from"));
						break;
					case Multi:
						senderMemberNo = cursor.getString(cursor.getColumnIndexOrThrow("sender_member_no"));
						break;
				}
				RosterModel rosterModel = RosterManager.getInstance().getRosterModel(senderMemberNo);
				// Cancels any pending Glide load for this recycled avatar so an earlier row's
				// profile image cannot land on this row.
				Glide.clear(holder.ivReceivedFace);
				if (rosterModel != null) {
					// Glide's thumbnail request loads the same URL resized to 200 by 200 and shows
					// it until the full image arrives.
					if (!P.isNull(rosterModel.getProfileUrl())) {
						//프로필 이미지 보여주기
						Glide.with(context).load(rosterModel.getProfileUrl())
								.thumbnail(Glide.with(context).load(rosterModel.getProfileUrl()).override(200, 200))
								.into(holder.ivReceivedFace);
					} else {
						// No profile URL and no roster entry both fall back to the default face
						// image.
						holder.ivReceivedFace.setImageResource(P.getDrawableId(mContext, "talk_profile_thumnail_def"));
					}
				} else {
					holder.ivReceivedFace.setImageResource(P.getDrawableId(mContext, "talk_profile_thumnail_def"));
				}

				// Nickname for the sender; when empty, the member number is shown instead.
				String senderName = RosterManager.getInstance().getNickName(senderMemberNo);
				if (isQuick) {//quick
					holder.tvReceivedSenderGame.setVisibility(View.GONE);
				} else {
					// msg_resource is mapped to a game name; the "game - nick" label appears only
					// when both parts are present, and is cleared and hidden otherwise.
					String senderGame = GameListInfoManager.getInstance().getMarketIdToGameName(cursor.getString(cursor.getColumnIndexOrThrow("msg_resource")));
					String senderGameNick = cursor.getString(cursor.getColumnIndexOrThrow("sender_nick"));
					if (!P.isNull(senderGame) && !P.isNull(senderGameNick)) {
						holder.tvReceivedSenderGame.setVisibility(View.VISIBLE);
						holder.tvReceivedSenderGame.setText(senderGame + " - " + senderGameNick);
					} else {
						holder.tvReceivedSenderGame.setText("");
						holder.tvReceivedSenderGame.setVisibility(View.GONE);
					}
				}
				// Chooses the visible part of the incoming bubble; non-help cases stop and hide
				// the help countdown, because a recycled view may still be ticking from a help
				// row.
				switch (msgType) {
					case image:
						holder.cmReceivedHelpBtnTime.stop();
						holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
						holder.rlReceivedHelpLayout.setVisibility(View.GONE);
						holder.rlReceivedAttachParentLayout.setVisibility(View.VISIBLE);
						holder.tvReceivedMsg.setVisibility(View.GONE);
						holder.ivReceivedEmoticonView.setVisibility(View.GONE);
						holder.rlReceivedImageLayout.setVisibility(View.VISIBLE);
						holder.ivReceivedVoiceLayout.setVisibility(View.GONE);
						holder.cmReceivedVoicePlayTime.setVisibility(View.GONE);
						break;
					case voice:
						holder.cmReceivedHelpBtnTime.stop();
						holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
						holder.rlReceivedHelpLayout.setVisibility(View.GONE);
						holder.rlReceivedAttachParentLayout.setVisibility(View.VISIBLE);
						// Balloon restored, as an Emoticon row may have made this bubble
						// transparent.
						holder.rlReceivedBubbleLayout.setBackgroundResource(P.getDrawableId(mContext, "friend_talk_balloon"));
						holder.tvReceivedMsg.setVisibility(View.GONE);
						holder.ivReceivedEmoticonView.setVisibility(View.GONE);
						holder.rlReceivedImageLayout.setVisibility(View.GONE);
						holder.ivReceivedVoiceLayout.setVisibility(View.VISIBLE);
						holder.cmReceivedVoicePlayTime.setVisibility(View.VISIBLE);
						// Same play, pause and stop handling as the outgoing voice case, using the
						// received views.
						if (VoicePlayManager.getInstance().equalPlayVoiceFile(attach)) {
							if (VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Play) {
								holder.ivReceivedVoiceLayout.setBackgroundResource(P.getDrawableId(mContext, "messenger_pause_icon"));
								VoicePlayManager.getInstance().updateView(holder.ivReceivedVoiceLayout, holder.cmReceivedVoicePlayTime);
							} else {
								holder.ivReceivedVoiceLayout.setBackgroundResource(P.getDrawableId(mContext, "messenger_play_icon"));
								holder.cmReceivedVoicePlayTime.stop();
								if (VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Stop) {
									holder.cmReceivedVoicePlayTime.setText(P.getStringId(mContext, "quickvoice_ui_label_play"));
								}
							}
						} else {
							holder.ivReceivedVoiceLayout.setBackgroundResource(P.getDrawableId(mContext, "messenger_play_icon"));
							holder.cmReceivedVoicePlayTime.stop();
							holder.cmReceivedVoicePlayTime.setText(P.getStringId(mContext, "quickvoice_ui_label_play"));
						}
						holder.ivReceivedVoiceLayout.setTag(P.getIdsId(mContext, "ids_pos"), cursor.getPosition());
						break;
					case Emoticon:
						holder.cmReceivedHelpBtnTime.stop();
						holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
						holder.rlReceivedHelpLayout.setVisibility(View.GONE);
						holder.rlReceivedAttachParentLayout.setVisibility(View.VISIBLE);
						holder.tvReceivedMsg.setVisibility(View.GONE);
						holder.rlReceivedBubbleLayout.setBackgroundColor(Color.TRANSPARENT);
						holder.ivReceivedEmoticonView.setVisibility(View.VISIBLE);
						holder.rlReceivedImageLayout.setVisibility(View.GONE);
						holder.ivReceivedVoiceLayout.setVisibility(View.GONE);
						holder.cmReceivedVoicePlayTime.setVisibility(View.GONE);
						if (EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach) != null) {
							EmoticonItem item = EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach);
							// The old bitmap is cleared first so a recycled view shows nothing
							// while the thumbnail loads.
							holder.ivReceivedEmoticonView.setImageBitmap(null);
							ImageCache.getInstance(mContext).loadWithUrl(item.getEmoticonThumbPath(), item.getEmoticonThumbUrl(), holder.ivReceivedEmoticonView);
						} else {
							Logger.e(TAG, "emoticon received file is not found");
						}
						holder.ivReceivedEmoticonView.setTag(P.getIdsId(mContext, "ids_pos"), cursor.getPosition());
						break;
                    case HelpMessage: {
                        //도움 요청 및 응답 처리
                        holder.rlReceivedHelpBtnLayout.setTag(P.getIdsId(context, "ids_packet_id"), msgPacketId);
                        holder.rlReceivedHelpBtnLayout.setTag(P.getIdsId(context, "ids_room_no"), from);

                        HelpMessageModel helpMessageModel;
                        if (!helpMessageCache.containsKey(msgPacketId)) {
                            //캐시에 날 정보가 없으면 추가해둔다
                            helpMessageModel = MessageManager.convertXmlToHelpMessage(attach);
                            if (helpMessageModel != null) {
                                //본 값이 정상적일 때만 추가한다.
                                helpMessageCache.put(msgPacketId, helpMessageModel);
                            }
                        } else {
                            //있으면 사용한다.
                            helpMessageModel = helpMessageCache.get(msgPacketId);
                        }

                        if (helpMessageModel != null) {
                            if (!P.isNull(helpMessageModel.getImageUrl())) {
                                holder.ivReceivedHelpImg.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(helpMessageModel.getDecodeImageUrl()).into(holder.ivReceivedHelpImg);
                            } else {
                                holder.ivReceivedHelpImg.setVisibility(View.GONE);
                            }
                            // Action requests show one of three button states: already answered,
                            // still open with a running countdown, or timed out.
                            if (helpMessageModel.getType().equals("action")) {
                                holder.tvReceivedHelpBtnTitle.setVisibility(View.VISIBLE);
                                // A non-empty accept value means the request was already answered,
                                // so the confirm label replaces the countdown.
                                if (!P.isNull(helpMessageModel.getIsAccept())) {
                                    holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
                                    holder.cmReceivedHelpBtnTime.stop();
                                    holder.tvReceivedHelpBtnTitle.setVisibility(View.VISIBLE);
                                    holder.tvReceivedHelpBtnTitle.setText(P.getStringId(context, "roomgamemessage_ui_button_helpconfirm"));
                                } else {
                                    // Compares the messenger clock with the request's limit; for
                                    // example a limit of 10,000 with a clock of 4,000 starts the
                                    // countdown, while a clock of 12,000 shows the timeout label.
                                    if (ConnectionManager.getInstance(context).getMessengerTime() < helpMessageModel.getTimeLimit()) {
                                        holder.cmReceivedHelpBtnTime.setVisibility(View.VISIBLE);
                                        // The tick listener unboxes this tag, so it is set before
                                        // start(), which can fire a tick straight away.
                                        holder.cmReceivedHelpBtnTime.setTag(P.getIdsId(context, "ids_boom"), helpMessageModel.getTimeLimit());
                                        holder.cmReceivedHelpBtnTime.start();
                                        if (!P.isNull(helpMessageModel.getTitle())) {
                                            holder.tvReceivedHelpBtnTitle.setVisibility(View.VISIBLE);
                                            holder.tvReceivedHelpBtnTitle.setText(helpMessageModel.getDecodeTitle());
                                        } else {
                                            holder.tvReceivedHelpBtnTitle.setVisibility(View.GONE);
                                        }
                                    } else {
                                        holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
                                        holder.cmReceivedHelpBtnTime.stop();
                                        holder.tvReceivedHelpBtnTitle.setText(P.getStringId(context, "roomgamemessage_ui_button_timeout"));
                                    }
                                }
                            } else {
                                // Non-action help rows never count down, so the chronometer is
                                // stopped and hidden.
                                holder.cmReceivedHelpBtnTime.stop();
                                holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
                                if (!P.isNull(helpMessageModel.getTitle())) {
                                    holder.tvReceivedHelpBtnTitle.setVisibility(View.VISIBLE);
                                    holder.tvReceivedHelpBtnTitle.setText(helpMessageModel.getDecodeTitle());
                                } else {
                                    holder.tvReceivedHelpBtnTitle.setVisibility(View.GONE);
                                }
                            }
                            // Same game icon and name lookup as the outgoing side, but the button
                            // title is left as chosen above.
                            if (!P.isNull(helpMessageModel.getGameId())) {
                                String helpGameIconUrl = GameListInfoManager.getInstance().getGameIcon(helpMessageModel.getGameId());
                                if (!P.isNull(helpGameIconUrl)) {
                                    holder.ivReceivedHelpBtnGameIcon.setVisibility(View.VISIBLE);
                                    Glide.with(mContext).load(helpGameIconUrl).into(holder.ivReceivedHelpBtnGameIcon);
                                } else {
                                    holder.ivReceivedHelpBtnGameIcon.setVisibility(View.GONE);
                                }
                                String helpGameName = GameListInfoManager.getInstance().getGameIdToGameName(helpMessageModel.getGameId());
                                holder.tvReceivedHelpGameName.setVisibility(View.VISIBLE);
                                if (!P.isNull(helpGameName)) {
                                    holder.tvReceivedHelpGameName.setText(helpGameName);
                                } else {
                                    holder.tvReceivedHelpGameName.setText(helpMessageModel.getGameId());
                                }
                            } else {
                                holder.ivReceivedHelpBtnGameIcon.setVisibility(View.GONE);
                                holder.tvReceivedHelpGameName.setVisibility(View.GONE);
                            }
                            if (!P.isNull(helpMessageModel.getDesc())) {
                                holder.tvReceivedHelpDesc.setVisibility(View.VISIBLE);
                                holder.tvReceivedHelpDesc.setText(helpMessageModel.getDesc());
                            } else {
                                holder.tvReceivedHelpDesc.setVisibility(View.GONE);
                            }
                            // The decoded link is stored as the button's untagged tag.
                            holder.rlReceivedHelpBtnLayout.setTag(helpMessageModel.getDecodeLink());
                        }

                        // Help rows show only the help layout.
                        holder.rlReceivedAttachParentLayout.setVisibility(View.GONE);
                        holder.tvReceivedMsg.setVisibility(View.GONE);
                        holder.ivReceivedEmoticonView.setVisibility(View.GONE);
                        holder.rlReceivedImageLayout.setVisibility(View.GONE);
                        holder.ivReceivedVoiceLayout.setVisibility(View.GONE);
                        holder.rlReceivedHelpLayout.setVisibility(View.VISIBLE);
                        holder.cmReceivedVoicePlayTime.setVisibility(View.GONE);
                    }
                    break;
					default:
						holder.cmReceivedHelpBtnTime.stop();
						holder.cmReceivedHelpBtnTime.setVisibility(View.GONE);
						holder.tvReceivedMsg.setVisibility(View.VISIBLE);
						holder.rlReceivedAttachParentLayout.setVisibility(View.GONE);
						holder.rlReceivedHelpLayout.setVisibility(View.GONE);
						holder.rlReceivedBubbleLayout.setBackgroundResource(P.getDrawableId(mContext, "friend_talk_balloon"));
						holder.cmReceivedVoicePlayTime.setVisibility(View.GONE);
						break;
				}
				// Text is set for every type; it is simply hidden for non-text rows.
				holder.tvReceivedMsg.setText(msg);
				if (!P.isNull(senderName)) {
					holder.tvReceivedSenderName.setText(senderName);
				} else {
					holder.tvReceivedSenderName.setText(senderMemberNo);
				}
				holder.rlReceivedParentLayout.setVisibility(View.VISIBLE);
				holder.rlSendParentLayout.setVisibility(View.GONE);
				holder.rlReceivedParentLayout.setVisibility(View.VISIBLE);

				// Time is always filled in, then hidden only for help messages in quick rooms.
				holder.tvReceivedTime.setText(time);
				if (isQuick && msgType == MessageType.HelpMessage) {
					//quick 방의 도움 메시지는 시간을 표시하지 않는다
					holder.tvReceivedTime.setVisibility(View.GONE);
				} else {
					holder.tvReceivedTime.setVisibility(View.VISIBLE);
				}
			}
			// Date separator: the first row always shows its day, and later rows show it only when
			// the previous row's day label differs. getItem moves the shared cursor to pos - 1, so
			// this has to remain the last cursor read in bindView.
			if (pos != 0) {
				Cursor beforeCursor = (Cursor) MessageAdapter.this.getItem(pos - 1);
				long beforeDateTime = beforeCursor.getLong(beforeCursor.getColumnIndexOrThrow("msg_date"));
				if (pos != 0 && DateFormatHelper.getDate(context, beforeDateTime).equals(guideName)) {
					holder.tvGuide.setVisibility(View.GONE);
				} else {
					holder.tvGuide.setVisibility(View.VISIBLE);
				}
			} else {
				holder.tvGuide.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Called only when no recycled view exists; all per-view lookups and listener wiring
		// happen here once, so bindView only toggles content.
		final View v = mInflater.inflate(layoutResource, null);
		ViewHolder holder = new ViewHolder();
		holder.rlSendBubbleLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_send_bubble"));
		holder.progressSending = (ProgressBar) v.findViewById(P.getIdsId(mContext, "pb_sending"));
		holder.llRetransfer = (LinearLayout) v.findViewById(P.getIdsId(mContext, "ll_retransfer"));
		holder.btnSendFail = (ImageButton) v.findViewById(P.getIdsId(mContext, "btn_fail"));
		// Every clickable view gets the same listener instance, which tells them apart by view id.
		holder.btnSendFail.setOnClickListener(onClickListener);
		holder.btnMsgDel = (ImageButton) v.findViewById(P.getIdsId(mContext, "btn_del"));
		holder.btnMsgDel.setOnClickListener(onClickListener);
		holder.rlSendParentLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_send"));
		holder.rlSendAttachParentLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_send_attach_layout"));
		holder.ivSendVoiceLayout = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_send_voice_layout"));
		holder.ivSendVoiceLayout.setOnClickListener(onClickListener);
		holder.cmSendVoicePlayTime = (Chronometer) v.findViewById(P.getIdsId(mContext, "cm_send_voice_playtime"));
		holder.rlSendImageLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_send_image_layout"));
		holder.ivSendEmoticonView = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_send_emoticon_thumb"));
		holder.ivSendEmoticonView.setOnClickListener(onClickListener);
		holder.tvSendMsg = (TextView) v.findViewById(P.getIdsId(mContext, "tvMsg_sned"));
		holder.tvSendTime = (TextView) v.findViewById(P.getIdsId(mContext, "tvTime_send"));
		holder.tvReadCount = (TextView) v.findViewById(P.getIdsId(mContext, "tvReadCount"));

		holder.rlReceivedParentLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_received"));
		holder.rlReceivedBubbleLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_received_bubble_layout"));
		holder.rlReceivedAttachParentLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_received_attach_layout"));
		holder.ivReceivedVoiceLayout = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_received_voice_layout"));
		holder.ivReceivedVoiceLayout.setOnClickListener(onClickListener);
		holder.cmReceivedVoicePlayTime = (Chronometer) v.findViewById(P.getIdsId(mContext, "cm_received_voice_playtime"));
		holder.rlReceivedImageLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_received_image_layout"));
		holder.ivReceivedEmoticonView = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_received_emoticon_thumb"));
		holder.ivReceivedEmoticonView.setOnClickListener(onClickListener);
		holder.tvReceivedMsg = (TextView) v.findViewById(P.getIdsId(mContext, "tvMsg"));
		holder.tvReceivedTime = (TextView) v.findViewById(P.getIdsId(mContext, "tvTime"));

		holder.tvReceivedSenderName = (TextView) v.findViewById(P.getIdsId(mContext, "tv_serder_name"));
		holder.tvReceivedSenderGame = (TextView) v.findViewById(P.getIdsId(mContext, "tv_serder_game"));

		holder.ivReceivedFace = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_friend_cell_face"));
		holder.tvGuide = (TextView) v.findViewById(P.getIdsId(mContext, "tv_guide"));

		// received help message
		holder.rlReceivedHelpLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_received_help_layout"));
		holder.tvReceivedHelpGameName = (TextView) v.findViewById(P.getIdsId(mContext, "tv_received_help_game_name"));
		holder.ivReceivedHelpImg = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_received_help_img"));
		holder.tvReceivedHelpDesc = (TextView) v.findViewById(P.getIdsId(mContext, "tv_received_help_desc"));
		holder.rlReceivedHelpBtnLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_received_help_btn_layout"));
		holder.ivReceivedHelpBtnGameIcon = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_received_help_btn_game_icon"));
		holder.tvReceivedHelpBtnTitle = (TextView) v.findViewById(P.getIdsId(mContext, "tv_received_help_btn_title"));
		holder.cmReceivedHelpBtnTime = (Chronometer) v.findViewById(P.getIdsId(mContext, "cm_received_help_htn_time"));
		// Only the incoming help countdown gets the tick listener; the voice chronometers are left
		// to VoicePlayManager.
		holder.cmReceivedHelpBtnTime.setOnChronometerTickListener(onChronometerTickListener);

		// The sender help button below gets the same listener, though onClick acts only on the
		// received help button.
		holder.rlReceivedHelpBtnLayout.setOnClickListener(onClickListener);

		// send help message
		holder.rlSendHelpLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_send_help_layout"));
		holder.tvSendHelpGameName = (TextView) v.findViewById(P.getIdsId(mContext, "tv_send_help_game_name"));
		holder.ivSendHelpImg = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_send_help_img"));
		holder.tvSendHelpDesc = (TextView) v.findViewById(P.getIdsId(mContext, "tv_send_help_desc"));
		holder.rlSendHelpBtnLayout = (RelativeLayout) v.findViewById(P.getIdsId(mContext, "rl_send_help_btn_layout"));
		holder.ivSendHelpBtnGameIcon = (ImageView) v.findViewById(P.getIdsId(mContext, "iv_send_help_btn_game_icon"));
		holder.tvSendHelpBtnTitle = (TextView) v.findViewById(P.getIdsId(mContext, "tv_send_help_btn_title"));

		holder.rlSendHelpBtnLayout.setOnClickListener(onClickListener);

		// Keyed tag read back by bindView; the untagged slot of the item view stays free.
		v.setTag(P.getIdsId(mContext, "ids_holder"), holder);

		return v;
	}

	/**
	 * CursorAdapter moves its cursor to the given position and returns that cursor, so callers
	 * here and in bindView leave the cursor on that row.
	 */
	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	/**
	 * Replaces any earlier listener; pass null to make emoticon taps do nothing.
	 */
	public void setEmoticonPlayListener(EmoticonListener listener) {
		this.emoticonPlayListener = listener;
	}

	/**
	 * View references found once in newView and reused across rebinds, grouped into outgoing,
	 * incoming, guide, and the two help-message layouts.
	 */
	class ViewHolder {
		ImageButton btnSendFail;
		ImageButton btnMsgDel;
		LinearLayout btn_web;

		RelativeLayout rlSendBubbleLayout;

		RelativeLayout rlSendParentLayout;
		RelativeLayout rlSendAttachParentLayout;
		ImageView ivSendVoiceLayout;
		Chronometer cmSendVoicePlayTime;
		ProgressBar progressSending;
		LinearLayout llRetransfer;
		RelativeLayout rlSendImageLayout;
		ImageView ivSendEmoticonView;
		TextView tvSendMsg;
		TextView tvSendTime;
		TextView tvReadCount;

		RelativeLayout rlReceivedParentLayout;
		RelativeLayout rlReceivedBubbleLayout;
		RelativeLayout rlReceivedAttachParentLayout;
		ImageView ivReceivedVoiceLayout;
		Chronometer cmReceivedVoicePlayTime;
		RelativeLayout rlReceivedImageLayout;
		ImageView ivReceivedEmoticonView;
		TextView tvReceivedMsg;
		TextView tvReceivedTime;

		TextView tvReceivedSenderName;
		TextView tvReceivedSenderGame;

		ImageView ivReceivedFace;
		TextView tvGuide;

		// send help message
		RelativeLayout rlSendHelpLayout;
		ImageView ivSendHelpBtnGameIcon;
		TextView tvSendHelpGameName;
		TextView tvSendHelpDesc;
		RelativeLayout rlSendHelpBtnLayout;
		TextView tvSendHelpBtnTitle;
		ImageView ivSendHelpImg;


		// received help message
		RelativeLayout rlReceivedHelpLayout;
		TextView tvReceivedHelpGameName;
		ImageView ivReceivedHelpImg;
		TextView tvReceivedHelpDesc;
		RelativeLayout rlReceivedHelpBtnLayout;
		ImageView ivReceivedHelpBtnGameIcon;
		TextView tvReceivedHelpBtnTitle;
		Chronometer cmReceivedHelpBtnTime;
	}

	/**
	 * Dispatches taps by view id; every branch reads data back from tags that bindView set on the
	 * tapped view.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.i(TAG, "onclick_chatMessage()");
			// Voice and emoticon views of either bubble reach the same branch, and the row's type
			// decides what happens.
			if (v.getId() == P.getIdsId(mContext, "iv_send_emoticon_thumb")
					|| v.getId() == P.getIdsId(mContext, "iv_received_emoticon_thumb")
					|| v.getId() == P.getIdsId(mContext, "iv_send_voice_layout")
					|| v.getId() == P.getIdsId(mContext, "iv_received_voice_layout")) {
				// The position tag is unboxed to an int, so it must have been set by bindView for
				// this view; getItem moves the cursor to that row.
				Cursor cursor = (Cursor) MessageAdapter.this.getItem((int) v.getTag(P.getIdsId(mContext, "ids_pos")));
				MessageType type = MessageType.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_message_type")));
				String attach = cursor.getString(cursor.getColumnIndexOrThrow("msg_attach"));
				Logger.i(TAG, "onclick_send_attach type : " + type);
				switch (type) {
					case voice:
						ImageView iv = (ImageView) v;
						Chronometer chronometer;
						// The chronometer is found through the tapped view's parent, so it must
						// sit beside the voice icon in the same layout.
						if (v.getId() == P.getIdsId(mContext, "iv_send_voice_layout")) {
							chronometer = (Chronometer) ((View) v.getParent()).findViewById(P.getIdsId(mContext, "cm_send_voice_playtime"));
						} else {
							chronometer = (Chronometer) ((View) v.getParent()).findViewById(P.getIdsId(mContext, "cm_received_voice_playtime"));
						}
						// Tapping the file already held by the manager toggles between resume and
						// pause; any other file starts new playback with this row's icon and
						// chronometer.
						if (VoicePlayManager.getInstance().equalPlayVoiceFile(attach)) {
							if (VoicePlayManager.getInstance().getVoicePlayState() == VoicePlayState.Pause) {
								VoicePlayManager.getInstance().resumeVoiceTalk();
							} else {
								VoicePlayManager.getInstance().pauseVoiceTalk();
							}
						} else {
							VoicePlayManager.getInstance().startVoiceTalk(mContext, attach, isGroup, iv, chronometer);
						}
						break;
					case Emoticon:
						// Passes the emoticon to the listener only when both the item and a
						// listener exist.
						if (EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach) != null) {
							if (emoticonPlayListener != null) {
								emoticonPlayListener.playEmoticon(EmoticonManager.getInstance(mContext).getEmoticonItem(mContext, attach));
							}
						}
						break;
				}
			} else if (v.getId() == P.getIdsId(mContext, "btn_fail")) {
				// The retry button re-reads state and ids from its row, because the action differs
				// by failure kind.
				Cursor cursor = (Cursor) MessageAdapter.this.getItem((int) v.getTag(P.getIdsId(mContext, "ids_pos")));
				SendState status = SendState.get(cursor.getInt(cursor.getColumnIndexOrThrow("msg_send_state")));
				String messagePacketId = cursor.getString(cursor.getColumnIndexOrThrow("msgId"));
				String from = cursor.getString(cursor.getColumnIndexOrThrow("msg_from"));
				String to = cursor.getString(cursor.getColumnIndexOrThrow("msg_to"));
				String attach = cursor.getString(cursor.getColumnIndexOrThrow("msg_attach"));
				// A failed upload removes the stored message and sends the attachment again as a
				// new voice message; a plain send failure resends the existing packet id.
				if (status == SendState.UploadingFail) {
					MessageManager.removeMessage(mContext, from, to, messagePacketId);
					// Resending goes through the root view, so nothing happens unless the list is
					// hosted in one of these two view types.
					if (v.getRootView() instanceof MessengerChatRoomView) {
						((MessengerChatRoomView) v.getRootView()).sendVoiceMessage(attach);
					} else if (v.getRootView() instanceof MessengerWidgetView) {
						((MessengerWidgetView) v.getRootView()).sendVoiceMessage(attach);
					}
				} else if (status == SendState.Fail) {
					if (v.getRootView() instanceof MessengerChatRoomView) {
						((MessengerChatRoomView) v.getRootView()).reSendMessage(messagePacketId);
					} else if (v.getRootView() instanceof MessengerWidgetView) {
						((MessengerWidgetView) v.getRootView()).reSendMessage(messagePacketId);
					}
				}
			} else if (v.getId() == P.getIdsId(mContext, "btn_del")) {
				// Delete removes the stored message by sender, recipient and packet id; the list
				// updates through the cursor, not here.
				Cursor cursor = (Cursor) MessageAdapter.this.getItem((int) v.getTag(P.getIdsId(mContext, "ids_pos")));
				String messagePacketId = cursor.getString(cursor.getColumnIndexOrThrow("msgId"));
				String from = cursor.getString(cursor.getColumnIndexOrThrow("msg_from"));
				String to = cursor.getString(cursor.getColumnIndexOrThrow("msg_to"));
				MessageManager.removeMessage(mContext, from, to, messagePacketId);
			}
			// A separate if, not part of the chain above; only the received help button acts, even
			// though the sender help button shares this listener.
			if (v.getId() == P.getIdsId(mContext, "rl_received_help_btn_layout")) {
				// Both tags were set for this button by the HelpMessage case in bindView.
				String packetId = (String) v.getTag(P.getIdsId(mContext, "ids_packet_id"));
				String senderId = (String) v.getTag(P.getIdsId(mContext, "ids_room_no"));

				// Only cached models are handled, so a help message whose XML failed to parse does
				// nothing when tapped.
				if (helpMessageCache.containsKey(packetId)) {
					//있으면 사용한다.
					HelpMessageModel message = helpMessageCache.get(packetId);

					// An unanswered action request is accepted only before its time limit; once
					// the limit passes the tap does nothing.
					if (message.getType().toLowerCase().equals("action") && message.getIsAccept() == null) {
						//돕기 요청에 대한 응답
						if (ConnectionManager.getInstance(mContext).getMessengerTime() < message.getTimeLimit()) {
							// Changes the cached model itself, so the next bind of this row finds
							// the accept value and shows the confirm label.
							message.setIsAccept("yes");
							MessageManager.getInstance().sendHelpResponseMessage(mContext, senderId, message);
							MessageManager.updateAcceptHelpMessage(mContext, packetId, senderId, message);

							// Rebinds the visible rows so the accepted state shows without waiting
							// for the cursor to change.
							MessageAdapter.this.notifyDataSetChanged();
						}
					} else if (message.getType().toLowerCase().equals("none")) {
						//링크 연결 메시지
						if (P.isNull(message.getDecodeLink())) {
							//링크가 없으면 게임을 실행하거나 설치한다
							GameListInfoManager.getInstance().runOrInstallApp(mContext, message.getGameId());
						} else {
							// NEW_TASK lets startActivity work even when mContext is not an
							// Activity; any failure, such as no app for the link, is printed and
							// ignored.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setData(Uri.parse(message.getDecodeLink()));
								mContext.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Updates the help countdown text on each tick; HOUR is one hour in milliseconds (3,600,000).
	 */
	private Chronometer.OnChronometerTickListener onChronometerTickListener = new Chronometer.OnChronometerTickListener() {
		private static final int HOUR = 3600000;

		@Override
		public void onChronometerTick(Chronometer chronometer) {
			// Only the help countdown chronometer is handled; ticks from any other chronometer are
			// ignored.
			if (chronometer.getId() == P.getIdsId(mContext, "cm_received_help_htn_time")) {
				// The limit tag was set by bindView before start(); remaining time is the limit
				// minus the messenger clock.
				long timeLimit = (long) chronometer.getTag(P.getIdsId(mContext, "ids_boom"));
				long time = timeLimit - ConnectionManager.getInstance(mContext).getMessengerTime();

				// Example: 3,725,000 ms left gives 1 hour, 2 minutes, 5 seconds and shows
				// "01:02:05"; 125,000 ms shows "02:05".
				if (time > 0) {
					// For positive times, integer division by HOUR gives the same value as the
					// TimeUnit hours below; that subtraction leaves only the minutes and seconds.
					int hour = (int) (time / HOUR);

					int hours = (int) TimeUnit.MILLISECONDS.toHours(time);
					time -= TimeUnit.HOURS.toMillis(hours);

					int min = (int) TimeUnit.MILLISECONDS.toMinutes(time);
					time -= TimeUnit.MINUTES.toMillis(min);

					int sec = (int) TimeUnit.MILLISECONDS.toSeconds(time);

					DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
					if (hour > 0) {
						// setTextSize takes sp; the hour format uses a smaller size to fit more
						// digits, for example 4 × 2.0 + 0.5 = 8.5 in a quick room on a density-2
						// screen.
						chronometer.setTextSize((isQuick ? 4 : 5) * dm.density + 0.5f);
						chronometer.setText(String.format("%02d:%02d:%02d", hour, min, sec));
					} else {
						chronometer.setTextSize((isQuick ? 5 : 6) * dm.density + 0.5f);
						chronometer.setText(String.format("%02d:%02d", min, sec));
					}
				} else {
					// At or past the limit the countdown stops and hides, and the sibling title
					// becomes the timeout label; this cast needs the chronometer's parent to be a
					// RelativeLayout that contains the title.
					chronometer.stop();
					chronometer.setVisibility(View.GONE);

					RelativeLayout parent = (RelativeLayout) chronometer.getParent();
					TextView title = (TextView) parent.findViewById(P.getIdsId(mContext, "tv_received_help_btn_title"));
					title.setText(P.getStringId(mContext, "roomgamemessage_ui_button_timeout"));
				}
			}
		}
	};
}
