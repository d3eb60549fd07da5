/*
 * Describes one emoticon category, either set by hand or read from a database row whose
 * emoticon_category_* columns fill each field. When built from a row, it also derives local file
 * paths under the emoticon storage directory, and a default-state icon URL from the stored URLs.
 * Equality and hashing rest on type, uid, description, name and priority, so two categories with
 * different URLs, paths, game id or use flag still compare equal.
 */
package com.fenvozo.messenger.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.state.EmoticonCategoryType;

public class EmoticonCategory {
	private String name;
	private String desc;
	private EmoticonCategoryType categoryType;
	private String categoryUid;
	private int priority;
	private String gameId;
	private boolean useYn;
	private String backgroundUrl;
	/**
	 * Local copy location of the background image, derived from backgroundUrl and categoryUid;
	 * null when no background URL is stored.
	 */
	private String backgroundPath;
	private String zipUrl;
	private String iconUrl;
	private String iconPath;
	/**
	 * Icon URL with "_def" placed before its extension, paired with iconDefPath for its local
	 * copy.
	 */
	private String iconDefUrl;
	private String iconDefPath;
	
	public EmoticonCategory() {
		super();
	}

	/**
	 * Reads the cursor's current row, and leaves every field at its default when the cursor is
	 * null. Any exception, such as a missing column, stops reading where it happened and keeps the
	 * fields set so far.
	 */
	public EmoticonCategory(Cursor cursor) {
		super();
		if(cursor != null) {
			try {
				this.categoryUid = cursor.getString(cursor.getColumnIndex("emoticon_category_uid"));
				this.name = cursor.getString(cursor.getColumnIndex("emoticon_category_name"));
				this.desc = cursor.getString(cursor.getColumnIndex("emoticon_category_desc"));
				this.categoryType = EmoticonCategoryType.get(cursor.getInt(cursor.getColumnIndex("emoticon_category_type")));
				this.priority = cursor.getInt(cursor.getColumnIndex("emoticon_category_priority"));
				// Any positive stored value counts as in use; zero or a negative value does not.
				this.useYn = !(cursor.getInt(cursor.getColumnIndex("emoticon_category_use_yn")) <= 0);
				this.backgroundUrl = cursor.getString(cursor.getColumnIndex("emoticon_category_bg_url"));
				this.gameId = cursor.getString(cursor.getColumnIndex("emoticon_category_game_id"));
				// Keeps the file name after the last slash and places it in a folder named by
				// categoryUid, e.g. ".../bg/sky.jpg" with uid "c7" becomes "<emoticon
				// path>/c7/sky.jpg".
				if(!TextUtils.isEmpty(this.backgroundUrl)) {
					String bgName = this.backgroundUrl.substring(this.backgroundUrl.lastIndexOf("/") + 1);
					this.backgroundPath = String.format("%s/%s/%s", Define.MEGA_EMOTICON_PATH, this.categoryUid, bgName);
				}
				this.zipUrl = cursor.getString(cursor.getColumnIndex("emoticon_category_zip_url"));
				this.iconUrl = cursor.getString(cursor.getColumnIndex("emoticon_category_icon_url"));
				// For icon URL ".../c7/icon.png" this yields iconPath "<emoticon
				// path>/c7/icon.png", iconDefUrl ".../c7/icon_def.png" and iconDefPath "<emoticon
				// path>/c7/icon_def.png". A URL with no dot makes the insert throw, so iconPath is
				// set but the two default-icon fields stay null.
				if(!TextUtils.isEmpty(this.iconUrl)) {
					String iconName = this.iconUrl.substring(this.iconUrl.lastIndexOf("/") + 1);
					this.iconPath = String.format("%s/%s/%s", Define.MEGA_EMOTICON_PATH, this.categoryUid, iconName);
					StringBuilder sb = new StringBuilder(this.iconUrl);
					sb.insert(sb.lastIndexOf("."), "_def");
					this.iconDefUrl = sb.toString();
					iconName = this.iconDefUrl.substring(this.iconDefUrl.lastIndexOf("/") + 1);
					this.iconDefPath = String.format("%s/%s/%s", Define.MEGA_EMOTICON_PATH, this.categoryUid, iconName);
				}
			}
			catch(Exception e) {
				
			}
		}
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
	
	public EmoticonCategoryType getCategoryType() {
		return categoryType;
	}
	public void setCategoryType(EmoticonCategoryType categoryType) {
		this.categoryType = categoryType;
	}
	
	public String getCategoryUid() {
		return categoryUid;
	}
	public void setCategoryUid(String categoryUid) {
		this.categoryUid = categoryUid;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setUseYn(boolean useYn) {
		this.useYn = useYn;
	}
	
	public boolean getUseYn() {
		return this.useYn;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	
	public String getBackgroundUrl() {
		return backgroundUrl;
	}

	public void setBackgroundUrl(String backgroundUrl) {
		this.backgroundUrl = backgroundUrl;
	}

	public String getBackgroundPath() {
		return backgroundPath;
	}

	public void setBackgroundPath(String backgroundPath) {
		this.backgroundPath = backgroundPath;
	}

	public String getZipUrl() {
		return zipUrl;
	}

	public void setZipUrl(String zipUrl) {
		this.zipUrl = zipUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getIconDefUrl() {
		return iconDefUrl;
	}

	public void setIconDefUrl(String iconDefUrl) {
		this.iconDefUrl = iconDefUrl;
	}

	public String getIconDefPath() {
		return iconDefPath;
	}

	public void setIconDefPath(String iconDefPath) {
		this.iconDefPath = iconDefPath;
	}

	@Override
	public String toString() {
		return "EmoticonCategory [name=" + name + ", desc=" + desc
				+ ", categoryType=" + categoryType + ", categoryUid="
				+ categoryUid + ", priority=" + priority + "]";
	}

	/**
	 * Combines the same five fields that equals compares, keeping equal categories on equal hash
	 * codes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((categoryType == null) ? 0 : categoryType.hashCode());
		result = prime * result
				+ ((categoryUid == null) ? 0 : categoryUid.hashCode());
		result = prime * result + ((desc == null) ? 0 : desc.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + priority;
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
		EmoticonCategory other = (EmoticonCategory) obj;
		// Enum values compare by identity, so == is enough here.
		if (categoryType != other.categoryType)
			return false;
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
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (priority != other.priority)
			return false;
		return true;
	}
	
}
