/*
 * Request for one roster entry by member number, which is sent escaped in a search element; the
 * reply's entry is held in rosterModel, set by MegaSearchSingleRosterProvider.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MegaSearchSingleRosterPacket extends IQ {

	private RosterModel rosterModel;
	private String searchMemberNo;
	
	public MegaSearchSingleRosterPacket() {
		super();
		// Starts as an empty RosterModel, so getRosterModel returns an object even when the reply
		// holds no item.
		rosterModel = new RosterModel();
	}
	
	@Override
	public String getChildElementXML() {
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"com.smilegate.search.singleRoster\" ");
         buf.append(">");
         
         // Without a member number the query element is sent with no children.
         if(searchMemberNo!=null) {
        	 buf.append("<search>").append(StringUtils.escapeForXML(searchMemberNo)).append("</search>");
         }
        		 
         buf.append("</query>");
         
         return buf.toString();
	}

	public String getSearchMemberNo() {
		return searchMemberNo;
	}

	public void setSearchMemberNo(String searchMemberNo) {
		this.searchMemberNo = searchMemberNo;
	}

	public RosterModel getRosterModel() {
		return rosterModel;
	}

	public void setRosterModel(RosterModel rosterModel) {
		this.rosterModel = rosterModel;
	}
}
