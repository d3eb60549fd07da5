/*
 * Paged friend search request that also holds its results. getChildElementXML sends the member
 * number, page size and page number as attributes of one search element, and
 * MegaSearchRosterFriendProvider fills rosterModels through addRosterModel while parsing the
 * reply.
 */
package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.RosterModel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MegaSearchRosterFriendPacket extends IQ {
	
	private List<RosterModel> rosterModels;
	private String searchMemberNo;
	/**
	 * Page size sent as the count attribute; the defaults give count="10" page="1".
	 */
	private int viewCount = 10;
	private int page = 1;
	
	public MegaSearchRosterFriendPacket() {
		super();
		// Created up front so addRosterModel can append without a check; setRosterModels swaps in
		// the caller's list, and later adds go to that list.
		rosterModels = new ArrayList<RosterModel>();
	}
	
	@Override
	public String getChildElementXML() {
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"com.smilegate.search.roster\" ");
         buf.append(">");
         
         // Without a member number no search element is written, so viewCount and page are not
         // sent at all.
         if(searchMemberNo!=null) {
        	 buf.append("<search memberNO=\"").append(StringUtils.escapeForXML(searchMemberNo)).append("\" count=\"").append(viewCount).append("\" page=\"").append(page).append("\" />");
         }
        		 
         buf.append("</query>");
         
         return buf.toString();
	}

	public List<RosterModel> getRosterModels() {
		return rosterModels;
	}

	public void setRosterModels(List<RosterModel> rosterModels) {
		this.rosterModels = rosterModels;
	}

	public void addRosterModel(RosterModel rosterModel) {
		this.rosterModels.add(rosterModel);
	}

	public String getSearchMemberNo() {
		return searchMemberNo;
	}

	public void setSearchMemberNo(String searchMemberNo) {
		this.searchMemberNo = searchMemberNo;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
