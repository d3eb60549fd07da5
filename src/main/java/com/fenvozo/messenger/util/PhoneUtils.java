/*
 * Reads device, SIM, contact, package, process, display and network details from Android system
 * services and returns them as plain values. Phone numbers taken from the SIM or the address book
 * pass through reformatNumber. getDeviceInfo gathers the device id, model, raw line number,
 * locale, carrier codes, OS version and a rooted flag into one DeviceInfoModel. The rooted flag is
 * computed once and kept in a static field, so later calls skip the file checks. Most helpers
 * swallow lookup failures and return null, false, 0 or an empty string instead of throwing.
 */
package com.fenvozo.messenger.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.fenvozo.messenger.model.ContactModel;
import com.fenvozo.messenger.model.DeviceInfoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Phone에 대한 필요 데이터를 가져오는 Util.
 */
public class PhoneUtils {

	private static final String TAG = "PhoneUtil";

	/**
	 * getDeviceRooting checks these four paths, in this order, for an existing regular file.
	 */
	public static final String ROOTING_PATH_1 = "/system/bin/su";
	public static final String ROOTING_PATH_2 = "/system/xbin/su";
	public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
	public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
	

	/**
	 * 나의 전화번호를 가져온다.
	 * @return 나의 전화번호.
	 */
	public static String getMyNumber(Context context) {

		String myNumber				= null;				/* 폰번호	*/
		String gsnNumber			= null;				/* GSN 번호	*/
		TelephonyManager telephonyMgr	= null;

		// Any exception from the telephony service is printed, and the method returns null.
		try
		{
			if( context != null )
			{
				telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if( telephonyMgr == null )
				{
					Logger.e(TAG, "PhoneUtil.getMyNumber() - TelephonyManager is null. End with no work.");
				}
				else
				{
					gsnNumber = telephonyMgr.getLine1Number();
					// A number is kept only if its trimmed length is at least 9. A shorter or
					// missing line number leaves the result null.
					if( gsnNumber != null && gsnNumber.trim().length() >= 9 )
					{
						myNumber = PhoneUtils.reformatNumber(gsnNumber);
					}
					else
					{
						Logger.e(TAG, "PhoneUtil.getMyNumber() - GSM Number is null. End with no work.");
					}
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}


		return myNumber;
	}

	/**
	 * 전화번호형식을 변경한다..
	 *
	 * @param origin
	 * @return reformat
	 */
	public static String reformatNumber(String origin) {
		// Order matters: the '+', '-' and space characters are removed before the country prefix
		// is checked, so "+82 10-1234-5678" becomes "821012345678", then "1012345678", and finally
		// "01012345678" (length 10, starts with "10"). A null origin makes contains throw, which
		// is caught, so the method returns null.
		String reformat = origin;

		try {
			if (reformat.contains("+"))
				reformat = reformat.replace("+", "");

			if (reformat.contains("-"))
				reformat = reformat.replace("-", "");

			if (reformat.contains(" "))
				reformat = reformat.replace(" ", "");

			// 국가번호(82) 접두어만 제거한다.
			if (reformat.startsWith("82"))
				reformat = reformat.substring(2);

			// The leading "0" is added only for 9- or 10-digit numbers that start with 10, 11, 16
			// or 19. Any other number is returned with only the separators and the "82" prefix
			// removed.
			if (reformat.startsWith("10") || reformat.startsWith("11") || reformat.startsWith("16") || reformat.startsWith("19"))
				if ( reformat.length() == 9 || reformat.length() == 10 )
					reformat = "0" + reformat;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return reformat;
	}

	/**
	 * 아드레스북에서 연락처를 가져오는 부분.
	 * @return 주소목록.
	 */
	public static ArrayList<ContactModel> getContactList(Context context) {
		Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String projection[] = {	ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };

		// Rows are sorted by display name using the device locale's collation, so the list order
		// follows the address book.
		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		ContentResolver contentResolver = context.getContentResolver();

		Cursor contactCursor = contentResolver.query(contactUri, projection, null, null, sortOrder);

		ArrayList<ContactModel> contactlist = new ArrayList<ContactModel>();

		if (contactCursor != null && contactCursor.moveToFirst()) {
			do {
				// Column indexes follow the projection: 0 is the contact id, 1 is the number and 2
				// is the display name. A contact with several numbers produces one entry per
				// number.
				String phonenumber = contactCursor.getString(1);
				if (!P.isNull(phonenumber)) {
					contactlist.add( new ContactModel(contactCursor.getString(2), reformatNumber(phonenumber), contactCursor.getInt(0) ));
				}

			} while (contactCursor.moveToNext());
		}

		if (contactCursor != null)
		{
			// The cursor is closed only after the loop has read every row. If the query returned
			// null, the list is returned empty.
			contactCursor.close();
		}

		return contactlist;
	}


	/**
	 * 패키지명으로 존재를 체크한다.
	 *
	 * @param strPackage 패키지 명
	 * @return 존재 여부.
	 */
	public static boolean isExistPackage(Context context, String strPackage) {
		boolean booExist = false;
		// A null package name returns false without asking the package manager.
		if (strPackage != null) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(strPackage, PackageManager.GET_META_DATA);
				if (appInfo != null) {
					booExist = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				booExist = false;
			}
		}

		return booExist;
	}


    /**
	 * 실행이 되고 있는지를 리턴한다.
	 *
	 * @return 실행 여부.
	 */
	public static boolean isOnMemory(Context context, String app_pkg) {
		boolean isOn = false;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (activityManager != null) {

			List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
			if (list != null) {
				for (ActivityManager.RunningAppProcessInfo amProcess : list) {
					// The process name must equal app_pkg exactly, so a process named with a
					// suffix after the package name does not count.
					if (app_pkg != null && app_pkg.equals(amProcess.processName)) {
						isOn = true;
						break;
					}
				}
			}
		}

		return isOn;
	}
	
	
	
    /**
     * App의 아이콘을 가져오는 부분
     * 
     * @param context
     * @param app_pkg
     * @return
     */
    public static Drawable getAppIcon(Context context, String app_pkg) {
        Drawable appIcon = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(app_pkg,
                    PackageManager.GET_META_DATA);
            // If the package is not installed, the exception is printed and null is returned.
            appIcon = appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

	/**
	 * 단말의 px단위로 짧은 부분을 가져오는 부분
	 *
	 * @param context
	 * @return
	 */
	public static int getDeviceShortSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		// Returns the smaller side, whatever the orientation. For example, 1080x1920 and 1920x1080
		// both give 1080.
		return width > height ? height : width;
	}
	
	
	/**
	 *  단말의 px단위로 입력을 받아서 입력받은 Xdp픽셀 값으로 Convert 시켜준다.
	 */
	public static int getPixelToDp(Context context, int pixel) {
		float dp = 0;

		try
		{
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// densityDpi/160 is the scale factor. At 480 dpi the factor is 3, so 300 px gives
				// 100 dp. The cast truncates the result, and any exception leaves 0.
				dp = pixel / (metrics.densityDpi / 160f);
		}
		catch( Exception e )
		{
		}

		return (int) dp;
	}
	
	
	/**
	 *  입력받은 DP픽셀 값으로  단말의 px단위의 픽셀로  Convert 시켜준다.
	 */
	public static int getDpToPixel(Context context, int dp) {
		float px = 0;

		try
		{
				// applyDimension multiplies dp by the display density. At density 3, 10 dp gives
				// 30 px. The fraction is truncated, and any failure returns 0.
				px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,	dp, context.getResources().getDisplayMetrics());
		}
		catch( Exception e )
		{
		}

		return (int) px;
	}
	
	
	/**
	 *  입력받은 DP픽셀 값으로  단말의 px단위의 픽셀로  Convert 시켜준다.
	 */
	public static int getDpToPixel(Context context, float dp) {
		float px = 0;

		try
		{
				// Same as the int overload, but fractional dp values are allowed. For example, 1.5
				// dp at density 2 gives 3 px.
				px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,	context.getResources().getDisplayMetrics());
		}
		catch( Exception e )
		{
		}

		return (int) px;
	}


	/**
	 * 단말의 Data연결 가능 여부를 체크한다.
	 * @param context
	 * @return 가능 여부
	 */
	public static boolean isNetworkConnected(Context context) {
		boolean isNetWork = false;
		if(context != null){
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {

				NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Only the mobile and Wi-Fi network types are checked. Connected is true if either
				// one reports a connection.
				if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())) {
					isNetWork = true;
				} else {
					isNetWork = false;
				}
			}
		}
		return isNetWork;
	}

	/**
	 * Activity가 실행되고 있는지 체크한다.
	 * @param activity
	 * @return
	 */
	public static boolean isActivityRunning( Context activity )
	{
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the frontmost task is examined. The result is true when this app's package owns
		// either its top activity or its base activity.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

		if( runningTaskInfos.size() > 0 && ( activity.getPackageName().equals(runningTaskInfos.get(0).topActivity.getPackageName())
		|| runningTaskInfos.get(0).baseActivity.getPackageName().equals(activity.getPackageName()) ) )
		{
			Logger.e(TAG, "isActivityRunning() - true");
			return true;
		}
		else
		{		
			Logger.e(TAG, "isActivityRunning() - false");
			return false;
		}
		
	}
	
	/**
	 * Stove게임가 실행되고 있는지 체크한다.
	 * @param context
	 * @return
	 */
	public static boolean isStoveGameRunning(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

		if( runningTaskInfos.size() > 0 )
		{
			// Scans every installed package's declared providers for one with the given class
			// name. It returns true as soon as the package declaring that provider owns the top
			// activity of the front task.
			final List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
			for(PackageInfo pack: packageInfos)
			{
				ProviderInfo[] providers = pack.providers;
				if (providers != null)
				{
					for (ProviderInfo provider: providers)
					{
						if (provider.name.equals("com.fenvozo.messenger.database.MessengerProvider")) // content provider name
						{
							Logger.d(TAG, "provider exported : " + provider.applicationInfo.packageName);
							
							if( provider.applicationInfo.packageName.equals( runningTaskInfos.get(0).topActivity.getPackageName() ) )
							{
								return true;
							}
							
						}
					}
				}
			}
		}

		return false;
	}
	
	
	/**
	 * 메시지 전송시 필요한 디바이스 정보를 구성한다.
	 * @return
	 */
	public static DeviceInfoModel getDeviceInfo( Context context )
	{
		// The language and country come from the current resources configuration, not from the
		// SIM.
		Locale systemLocale = context.getResources().getConfiguration().locale;
		
		DeviceInfoModel deviceInfo = new DeviceInfoModel();

		deviceInfo.setDevice_id(PhoneUtils.getDeviceId(context));
		deviceInfo.setDevice_name(Build.MODEL.trim());
		// Stores the raw getLine1Number value, without the length check or reformatting that
		// getMyNumber applies.
		deviceInfo.setPhone_number( PhoneUtils.getMyPhoneNumber(context) );
		deviceInfo.setLanguage(systemLocale.getLanguage());
		deviceInfo.setMnc( PhoneUtils.getMobileNetworkCode(context) );
		deviceInfo.setMcc( PhoneUtils.getMobileCountryCode(context) );
		deviceInfo.setOs_name("android");
		deviceInfo.setOs_version( Build.VERSION.RELEASE );
		deviceInfo.setRooting( PhoneUtils.getDeviceRooting() );
		deviceInfo.setCountry(systemLocale.getCountry());

		return deviceInfo;
	}
	
	
	
	/**
	 * 유심의 MNC코드를 취득하는 부분
	 * @return  MNC Code 
	 */
	public static String getMobileNetworkCode(Context context)
	{
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String mnc = "";
		// The network operator string is the MCC followed by the MNC. For example, "45005" gives
		// MNC "05" here and MCC "450" in getMobileCountryCode. When the operator string is empty,
		// an empty MNC is returned.
		String networkOperator = tel.getNetworkOperator();

		if( !P.isNull(networkOperator) )
		{
			mnc = networkOperator.substring(3);
		}

		return mnc;

	}

	/**
	 * 유심의 MCC코드를 취득하는 부분
	 * @return  MCC Code 
	 */
	public static String getMobileCountryCode(Context context)
	{
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String mcc = "";
		String networkOperator = tel.getNetworkOperator();

		if( !P.isNull(networkOperator) )
		{
			// Takes the first three characters as the MCC. The MNC is everything after them.
			mcc = networkOperator.substring(0, 3);
		}

		return mcc;

	}

	/**
	 * 나의 전화번호를 가져오는 부분
	 * 
	 * @param context
	 * @return MyPhoneNumber 
	 */
	public static String getMyPhoneNumber(Context context) {
		TelephonyManager telephonyMgr;
		telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyMgr.getLine1Number();
	}

	/**
	 * 단말의 고유값을 가져오기 위한 부분 
	 * 
	 * @param context
	 * @return deviceId
	 */
	public static String getDeviceId(Context context) {
		// Returns the platform's ANDROID_ID value from secure settings.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	
	/**
	 * Caches the "Y" or "N" result, so the rooting files are checked only while this is still
	 * unset.
	 */
	private static String m_IsRooting = null;
	
	/**
	 * 디바이스 Rooting 여부를 체크한다.
	 *
	 * @return 루팅 여부. Y / N
	 */
	private static String getDeviceRooting() {
		
		String[] RootFilesPath = new String[]{ROOTING_PATH_1, ROOTING_PATH_2, ROOTING_PATH_3, ROOTING_PATH_4};
		
		if( P.isNull(m_IsRooting) )
		{
			if (checkRootingFiles(createFiles(RootFilesPath))) {
				m_IsRooting = "Y";
			} else {
				m_IsRooting = "N";
			}
		}
		
		return m_IsRooting;
	}
	
	
    /**
     * 파일 객체를 생성한다
     * 
     * @param _filePaths
     * @return file 
     */	
    private static File[] createFiles(String[] _filePaths) {

        // The array has the same length and order as the paths passed in.
        File[] files = new File[_filePaths.length];
        int i = 0;
        
        for (String rootingFilePath : _filePaths) {
        	files[i] = new File(rootingFilePath);
        	
        	i++;
		}
        
        return files;
    }
	
    /**
     * 루팅 파일 중 하나라도 존재하는지 체크한다.
     * 
     * @param files
     * @return 존재 여부
     */
    private static boolean checkRootingFiles(File... files) {
    	
        boolean result = false;
        
        for (File file : files) {
			// Scanning stops at the first path that exists as a regular file. A path that exists
			// only as a directory does not set the result. An empty array returns false.
			if (file != null && file.exists() && file.isFile()) {
				result = true;
				break;
			} else {
				result = false;
			}
        }

        return result;
    }
	
	
	
}
