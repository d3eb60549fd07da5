/*
 * Builds a request asking how many roster entries match a member number, sent escaped inside a
 * search element. searchResultCount is a plain holder for the count, set through
 * setSearchResultCount.
 */
package com.fenvozo.messenger.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MegaSearchRosterCountPacket extends IQ {
	
	private String searchMemberNo;
	/**
	 * Stays 0 until setSearchResultCount stores a value.
	 */
	private int searchResultCount = 0;

	@Override
	public String getChildElementXML() {
		 StringBuilder buf = new StringBuilder();
		
         buf.append("<query xmlns=\"com.smilegate.search.roster.count\" ");
         buf.append(">");
         
         // With no member number set, the request goes out as an empty query element.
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

	public int getSearchResultCount() {
		return searchResultCount;
	}

	public void setSearchResultCount(int searchResultCount) {
		this.searchResultCount = searchResultCount;
	}
}
