package com.fenvozo.messenger;

import android.os.Environment;

/**
 * Server names, URLs and storage paths. The servers are the stand-in of stubs/ on this machine.
 */
public class Define {

	/** XMPP domain of members and rooms, and the host the connection goes to. */
	public static final String CHAT_SERVER_HOST = "localhost";
	public static final int CHAT_SERVER_PORT = 5222;

	public static final String API_SERVER_URL = "http://localhost:8088/";

	/** Concatenated with a profile key. */
	public static final String PORFILE_IMAGE_HOST = API_SERVER_URL + "profile/";
	public static final String GAME_LIST_URL = API_SERVER_URL + "game/list";
	/** memberNo */
	public static final String SOCIAL_EMOTICON_LIST_URL = API_SERVER_URL + "emoticon/%s/packs";
	/** memberNo, categoryUid */
	public static final String SOCIAL_EMOTICON_DETAIL_URL = API_SERVER_URL + "emoticon/%s/packs/%s";
	/** gameId, memberNo, categoryUid */
	public static final String SOCIAL_EMOTICON_GIVE_URL = API_SERVER_URL + "emoticon/give/%s/%s/%s";
	public static final String REFRESH_TOKEN_URL = API_SERVER_URL + "auth/token/refresh";
	public static final String FILE_VOICE_UPLOAD_SERVER = API_SERVER_URL + "file/voice/upload";
	/** Set again by LoggerService for the launching zone. */
	public static String SOCIAL_LOGGER_URL = API_SERVER_URL + "logging/sdk/bulk";
	public static final String ANALYSIS_VER = "1.0";

	public static boolean SHOW_LOG = false;
	public static boolean STOVE_HELPER_LOG = false;

	/** Relative to the external storage root. */
	public static final String MEGA_PATH = "fenvozo/messenger";
	private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MEGA_PATH;
	public static final String MEGA_DISK_CACHE = ROOT + "/cache";
	public static final String MEGA_VOICE_PATH = ROOT + "/voice";
	public static final String MEGA_IMAGE_PATH = ROOT + "/image";
	public static final String MEGA_EMOTICON_PATH = ROOT + "/emoticon";
}
