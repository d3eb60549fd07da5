package com.fenvozo.messenger.xmpp.iq;

import com.fenvozo.messenger.model.PersonSearchModel;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Searches members by name, one page (loop, from 1) at a time. MegaPersonSearchProvider fills the
 * reply's results and whether it was the last page.
 */
public class MegaPersonSearchPacket extends IQ {

	private int loop = 1;
	private String searchStr;
	private boolean isEnd;
	private List<PersonSearchModel> searchResultList = new ArrayList<PersonSearchModel>();

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"" + "smilegate.search.person\" ");
		buf.append("page=\"").append(loop).append("\"");
		buf.append(">");
		if (searchStr != null) {
			buf.append(StringUtils.escapeForXML(searchStr));
		}
		buf.append("</query>");
		return buf.toString();
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	public void setSearchStr(String searchStr) {
		this.searchStr = searchStr;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public void setEnd(boolean isEnd) {
		this.isEnd = isEnd;
	}

	public List<PersonSearchModel> getSearchResultList() {
		return searchResultList;
	}

	public void setSearchResultList(ArrayList<PersonSearchModel> searchResultList) {
		this.searchResultList = searchResultList;
	}
}
