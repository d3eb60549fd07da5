/*
 * Request that updates the user's phone number, nickname and Facebook uid, writing each set value
 * as its own escaped child element and leaving out unset ones. The phone number is converted
 * through ContactManager when it is stored, so the packet sends the standardized form, not the raw
 * input.
 */
package com.fenvozo.messenger.xmpp.iq;

import android.content.Context;

import com.fenvozo.messenger.manager.ContactManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MegaUpdateUserInfoPacket extends IQ {
	
	private String phoneNumber;
	private String platformNick;
	private String facebookUid;
	
	@Override
	public String getChildElementXML() {
		
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"smilegate.manager.user.info\" ");
         buf.append(">");
         
         // Each field is written on its own, e.g. with only a nickname set the query holds just
         // <name>nick</name>.
         if(phoneNumber!=null) {
        	 buf.append("<phoneNum>").append(StringUtils.escapeForXML(phoneNumber)).append("</phoneNum>");
         }
         
         if(platformNick!=null) {
        	 buf.append("<name>").append(StringUtils.escapeForXML(platformNick)).append("</name>");
         }
         
         if(facebookUid!=null) {
        	 buf.append("<FBUid>").append(StringUtils.escapeForXML(facebookUid)).append("</FBUid>");
         }
         
         buf.append("</query>");
         
         return buf.toString();
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(Context context, String phoneNumber, String countryCode) {
		// Converted at set time using the country code, so getPhoneNumber returns the converted
		// value; if the conversion yields null, the phoneNum element is left out.
		this.phoneNumber = ContactManager.getInstance().changeStandardPhoneNumber(context, phoneNumber, countryCode);
	}

	public String getPlatformNick() {
		return platformNick;
	}

	public void setPlatformNick(String platformNick) {
		this.platformNick = platformNick;
	}

	public String getFacebookUid() {
		return facebookUid;
	}

	public void setFacebookUid(String facebookUid) {
		this.facebookUid = facebookUid;
	}
}
