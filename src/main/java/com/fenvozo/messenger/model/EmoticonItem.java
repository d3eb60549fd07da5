/*
 * Describes one emoticon within a category, read from a database row of emoticon_item_* columns or
 * built from ids alone. The row constructor picks where the image and its thumbnail live from the
 * owning category's type: bundled asset URLs for Default, or remote URLs plus local copies under
 * the emoticon storage directory for Install. Equality and hashing cover name, description, ids,
 * item type and priority, not the URLs or paths.
 */
package com.fenvozo.messenger.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.state.EmoticonCategoryType;
import com.fenvozo.messenger.state.EmoticonItemType;

public class EmoticonItem {
	private String name;
	private String desc;
	private String uid;
	private String categoryUid;
	private EmoticonItemType emoticonItemType;
	private int priority;
	private String emoticonUrl;
	private String emoticonPath;
	private String emoticonThumbUrl;
	private String emoticonThumbPath;
	
	public EmoticonItem() {
		super();
	}
	/**
	 * The category type comes from the caller because the row holds only the category uid. Any
	 * exception, including a null categoryType reaching the switch, keeps the fields read so far
	 * and leaves the rest unset.
	 */
	public EmoticonItem(EmoticonCategoryType categoryType, Cursor cursor) {
		super();
		if(cursor != null) {
			try {
				this.categoryUid = cursor.getString(cursor.getColumnIndex("emoticon_item_category_uid"));
				this.uid = cursor.getString(cursor.getColumnIndex("emoticon_item_uid"));
				this.name = cursor.getString(cursor.getColumnIndex("emoticon_item_name"));
				this.desc = cursor.getString(cursor.getColumnIndex("emoticon_item_desc"));
				this.emoticonItemType = EmoticonItemType.get(cursor.getInt(cursor.getColumnIndex("emoticon_item_type")));
				this.priority = cursor.getInt(cursor.getColumnIndex("emoticon_item_priority"));
				// Only Default and Install set paths; any other category type leaves all four URL
				// and path fields null.
				switch(categoryType) {
					case Default:
						this.emoticonPath = String.format("file:///android_asset/%s/items/%s", this.categoryUid, this.uid) ;
						this.emoticonThumbPath = String.format("file:///android_asset/%s/items/thumb/%s.png", this.categoryUid, this.uid);
					break;
					case Install:
						String url = cursor.getString(cursor.getColumnIndex("emoticon_item_url"));
						// An empty or null URL leaves all URLs and paths null for an installed
						// item.
						if(!TextUtils.isEmpty(url)) {
							StringBuilder sb = new StringBuilder(url);
							this.emoticonUrl = url;
							// The thumbnail URL inserts "_s" before the last dot, so
							// ".../smile.gif" becomes ".../smile_s.gif"; a URL with no dot throws
							// here after emoticonUrl is already set.
							this.emoticonThumbUrl = sb.insert(sb.lastIndexOf("."), "_s").toString();
							String emotName = url.substring(url.lastIndexOf("/") + 1);
							this.emoticonPath = String.format("%s/%s/%s", Define.MEGA_EMOTICON_PATH, this.categoryUid, emotName);
							// The local thumbnail always ends in "_s.png" whatever the source
							// extension, e.g. "smile.gif" in category "c2" gives "<emoticon
							// path>/c2/smile_s.png" beside "<emoticon path>/c2/smile.gif".
							this.emoticonThumbPath = String.format("%s/%s/%s_s.png", Define.MEGA_EMOTICON_PATH, this.categoryUid, emotName.substring(0, emotName.lastIndexOf(".")));
						}
					break;
				}
			}
			catch(Exception e) {}
		}
	}
	/**
	 * Sets only the identifying fields; name, description, priority and every URL and path stay at
	 * their defaults.
	 */
	public EmoticonItem(String categoryUid, String uid, EmoticonItemType type) {
		super();
		this.categoryUid = categoryUid;
		this.uid = uid;
		this.emoticonItemType = type;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getCategoryUid() {
		return categoryUid;
	}
	public void setCategoryUid(String categoryUid) {
		this.categoryUid = categoryUid;
	}
	public EmoticonItemType getEmoticonItemType() {
		return emoticonItemType;
	}
	public void setEmoticonItemType(EmoticonItemType emoticonItemType) {
		this.emoticonItemType = emoticonItemType;
	}
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	@Override
	public String toString() {
		return "EmoticonItem [name=" + name + ", desc=" + desc + ", uid="
				+ uid + ", categoryUid=" + categoryUid
				+ ", emoticonItemType=" + emoticonItemType + ", priority="
				+ priority + "]";
	}
	/**
	 * Uses the same six fields as equals, so equal items always share a hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((categoryUid == null) ? 0 : categoryUid.hashCode());
		result = prime * result + ((desc == null) ? 0 : desc.hashCode());
		result = prime * result
				+ ((emoticonItemType == null) ? 0 : emoticonItemType.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + priority;
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmoticonItem other = (EmoticonItem) obj;
		if (categoryUid == null) {
			if (other.categoryUid != null)
				return false;
		} else if (!categoryUid.equals(other.categoryUid))
			return false;
		if (desc == null) {
			if (other.desc != null)
				return false;
		} else if (!desc.equals(other.desc))
			return false;
		if (emoticonItemType != other.emoticonItemType)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (priority != other.priority)
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}
	public String getEmoticonPath() {
		return emoticonPath;
	}
	public void setEmoticonPath(String emoticonPath) {
		this.emoticonPath = emoticonPath;
	}
	public String getEmoticonThumbPath() {
		return emoticonThumbPath;
	}
	public void setEmoticonThumbPath(String emoticonThumbPath) {
		this.emoticonThumbPath = emoticonThumbPath;
	}
	public String getEmoticonUrl() {
		return emoticonUrl;
	}
	public void setEmoticonUrl(String emoticonUrl) {
		this.emoticonUrl = emoticonUrl;
	}
	
	public String getEmoticonThumbUrl() {
		return emoticonThumbUrl;
	}
	public void setEmoticonThumbUrl(String emoticonThumbUrl) {
		this.emoticonThumbUrl = emoticonThumbUrl;
	}
	
	
}
