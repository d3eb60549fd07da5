/*
 * Sync request that sends a list of social keys under a type taken from socialType, and carries
 * back the matched SocialModels once MegaSocialSyncProvider parses the reply. Each key becomes an
 * escaped item element inside the query.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.SocialModel;
import com.fenvozo.messenger.state.SocialType;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MegaSocialSyncPacket extends IQ {
	
	private List<SocialModel> socialModels;
	private SocialType socialType;
	private List<String> socialKeys;

	public MegaSocialSyncPacket() {
		super();
		// The result list starts empty so a packet built here has a list before any reply fills
		// it.
		socialModels = new ArrayList<SocialModel>();
	}
	
	@Override
	public String getChildElementXML() {
		
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"smilegate.match.sync\" ").append("type=\"");
         
         // CONTACT writes type="contact" and FACEBOOK writes type="fb"; any other type leaves the
         // attribute empty, as type="".
         switch(socialType){
         case CONTACT:
        	 buf.append("contact"); break;
         case FACEBOOK:
        	 buf.append("fb"); break;
         default:
        	 break;
         }
                 
         buf.append("\">");
         
         // With no key list set, the query carries no items.
         if(socialKeys!=null) {
        	 // Iterates while holding the list's monitor, so other code that changes the list
        	 // under the same lock waits until serialization finishes.
        	 synchronized (socialKeys) {
        		 for(String entry : socialKeys) {
        			 buf.append("<item>").append(StringUtils.escapeForXML(entry)).append("</item>");
        		 }
        	 }
         }
        		 
         buf.append("</query>");
         
         return buf.toString();
	}

	public List<SocialModel> getSocialModels() {
		return socialModels;
	}

	public void setSocialModels(List<SocialModel> socialModels) {
		this.socialModels = socialModels;
	}

	public SocialType getSocialType() {
		return socialType;
	}

	public void setSocialType(SocialType socialType) {
		this.socialType = socialType;
	}

	public void setSocialKeys(List<String> socialKeys) {
		this.socialKeys = socialKeys;
	}
}
