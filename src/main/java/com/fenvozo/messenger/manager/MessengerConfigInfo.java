/*
 * Caches the messenger config table's row, which holds the database version and the times of the
 * last contact upload and the last backup. getInstance loads the row through configQuery only when
 * the instance is first created, and after that the getters return the cached fields. Each setter
 * updates its field and then writes the same column through the content provider with no
 * selection, so the update applies to every row the config URI matches.
 */
package com.fenvozo.messenger.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.fenvozo.messenger.database.ProviderManager;

/**
 * 메신저 Config 테이블을 핸들링 하는 클래스
 * - 데이터베이스 버전관리
 * - 컨택리스트 업로드 시간 버전관리
 * - 백업관련 시간 버전관리
 * 
 * @Class Name : MessengerConfigInfo.java
 */
public class MessengerConfigInfo {

	private static final String TAG = "MessengerConfig";
	private static MessengerConfigInfo messengerConfig;
	
	/**
	 * The context is used only on the first call, to load the row; later calls ignore it.
	 */
	public static MessengerConfigInfo getInstance(Context context) {
		if ( messengerConfig == null )
		{
			messengerConfig = new MessengerConfigInfo();
			messengerConfig.configQuery(context);
		}

		return messengerConfig;
	}

	private int databaseVersion;
	private long latestUploadContactTime;
	private long latestBackupTime;
	
	/**
	 * Only the first row is read. A null cursor leaves all three fields at 0, and an empty table
	 * closes the cursor and throws CursorIndexOutOfBoundsException to the caller of getInstance.
	 */
	private void configQuery(Context context)
	{
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.
						query(
								ProviderManager.getInstance(context).getMessengerConfigUri(), 
								null, 
								null, 
								null, 
								null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				databaseVersion = cursor.getInt(cursor.getColumnIndexOrThrow("database_version"));
				latestUploadContactTime = cursor.getLong(cursor.getColumnIndexOrThrow("latest_upload_catact_time"));
				latestBackupTime = cursor.getLong(cursor.getColumnIndexOrThrow("latest_backuptime"));
			}
			else
			{
				cursor.close();
				throw new CursorIndexOutOfBoundsException("uploadPeriodCheck() - MessengerConfigTable row is zero");
			}
			cursor.close();
		}
	}
	
	public int getDatabaseVersion()
	{
		return databaseVersion;
	}
	
	public long getLatestUploadContactTime()
	{
		return latestUploadContactTime;
	}
	
	/**
	 * The cache is changed before the provider write, so the getter returns the new time even if
	 * the update affects no rows.
	 */
	public void setLatestUploadContactTime(Context context, long time)
	{
		latestUploadContactTime = time;
		
		ContentValues values = new ContentValues();
		values.put("latest_upload_catact_time", latestUploadContactTime);
		context.getContentResolver().update(ProviderManager.getInstance(context).getMessengerConfigUri(), values, null, null);
	}
	
	public long getLatestBackupTime()
	{
		return latestBackupTime;
	}
	
	public void setLatestBackupTime(Context context, long time)
	{
		latestBackupTime = time;
		
		ContentValues values = new ContentValues();
		values.put("latest_backuptime", latestBackupTime);
		context.getContentResolver().update(ProviderManager.getInstance(context).getMessengerConfigUri(), values, null, null);
	}
}
