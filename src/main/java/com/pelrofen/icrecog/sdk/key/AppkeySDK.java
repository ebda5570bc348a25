/*
 * Authorizes an app key for the card recognition and scanner engines and optionally reports usage.
 * initIDCardScan is the entry point: it stores the key, opens the private preference store, takes
 * the MD5 of the app's signing certificate and derives a persisted device id. Keys whose last '-'
 * sits at index 0 (with length at least 26) or at index 26 or later go through the native engines,
 * then through a check of cached server auth info. Other keys go through a server check against a
 * separate cache, whose "secret" then becomes the engine key. Results are the error codes below;
 * network traces accumulate in CommonUtil.webLoginfo, and background threads write mSecret and
 * preferences on this same instance.
 */
package com.pelrofen.icrecog.sdk.key;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.pelrofen.icrecog.sdk.CommonUtil;
import com.pelrofen.icrecognizer.ICCardRecognizer;
import com.pelrofen.scanner.ScannerEngine;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class AppkeySDK {
	/**
	 * 报错日志上传使用的SDK版本号，不要修改
	 */
	public final static String VERSION = "1.0.10.20170505";
	
	/**
	 * Report modes read from the key by getReportType; reportCheck acts only on
	 * TYPE_REPORT_EVERY_TIME and TYPE_REPORT_AFTER_YEAR.
	 */
	final int TYPE_NO_REPORT = 0;
	final int TYPE_REPORT_EVERY_TIME = 1;
	final int TYPE_REPORT_AFTER_YEAR = 2;
	final int TYPE_REPORT_EVERY_WEEK = 3;

	/**
	 * Stays TYPE_NO_REPORT for keys handled by openApiCheck, since only the engine path assigns
	 * it.
	 */
	int type_of_report = TYPE_NO_REPORT;

	final String sSdkName = "IDCardSDK";
	/**
	 * Passed as the key to AESEncryptor when the device id is stored and read back.
	 */
	private String aesKeyValueString = "4545312";
	
	/**
	 * AUTHINFO caches the last server response for engine-path keys, AUTHINFOOPEN the one for
	 * openApiCheck keys, and DEVICEID the encrypted device id.
	 */
	private final String PREFERENCE_NAME = "ISBaseSDK";
	private final String KEY_DEVICEID = "DEVICEID";
	private final String KEY_AUTHINFO = "AUTHINFO";
	private final String KEY_AUTHINFO_OPEN = "AUTHINFOOPEN";

	/**
	 * Set to true by initIDCardScan after the engine or server step reports AUTH_SUCCESS.
	 */
	protected boolean mCheckAvaiable = false;
	/**
	 * Last "secret" parsed by authCheck or authCheckApi; for openApiCheck keys it is handed to
	 * initEngine as the engine key.
	 */
	private String mSecret = "";
	private static final String TAG = "ISBaseSDK";

	// 错误码定义
	public static final int AUTH_SUCCESS = 0;

	/**
	 * Engine results -1, -2 and -3 are mapped to ERROR_APP_KEY, ERROR_APP and ERROR_EXPIRED in
	 * handleInitEngine, while a server's "error" field and, in authAndPostData, a non-200 HTTP
	 * status are returned unchanged.
	 */
	public static final int ERROR_PACKAGENAME = 101;
	public static final int ERROR_APP_KEY = 102;
	public static final int ERROR_EXPIRED = 103;
	public static final int ERROR_DEVICE_NUM_LIMITED = 104;
	
	public static final int ERROR_SIGNATURE = 201;
	public static final int ERROR_INNER = 202;
	public static final int SERVER_ERROR = 203;
	public static final int INTERNET_ERROR = 204;
	public static final int ERROR_APP = 205;
	public static final int ERROR_UNKOWN = -7;

	/**
	 * Filled in at the start of initIDCardScan and read by the helpers that follow instead of
	 * being passed to them.
	 */
	SharedPreferences mStorage;
	String appKey;
	String pkg;
	String sClientId;
	String signature;
	/**
	 * Static, so a vendor decoded from one key stays in place for later instances; sent as the VE
	 * parameter by report.
	 */
	static String sVendorId = "SdkVendor";

	/**
	 * res is the raw resource id of the engine data file. A null key returns ERROR_APP_KEY before
	 * mStorage is set, so no other method may run after that early return.
	 */
	public int initIDCardScan(Application app, int res, String key) {
		appKey = key;
		int authResult = ERROR_APP_KEY;
		if (appKey == null) {
			return authResult;
		}

		mStorage = app.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		pkg = app.getPackageName();
		signature = getSignature(app, pkg);
		debug(" pkg " + pkg + " " + signature);
		sClientId = getDeviceId(app);
		// No '-' gives -1 and the openApiCheck path regardless of length; a 30-character key with
		// its last '-' at index 28 takes the engine path.
		int linenum=appKey.lastIndexOf("-");
		Log.v("Test--linenum",linenum+"");
		if ((linenum == 0&&appKey.length()>=26)||linenum>=26) {  //如果授权码内有“-”,则采用新方式解析授权码（新增版本号、更改日期、厂商等信息）
			authResult = initEngine(app, res, appKey);
			Log.v("Test--Auth-code",authResult+"");
			if (authResult == AUTH_SUCCESS) {
				// A non-digit before the '-' gives -1, which reportCheck ignores, but it still
				// differs from TYPE_NO_REPORT, so localCheck runs.
				type_of_report = getReportType(key);
				Log.v("Test---type_of_report",type_of_report+"");
				String vendorId = getVenodrId(key);
				if(vendorId != null){
					sVendorId = vendorId;
				}
				// Report threads start before localCheck, so they are sent even if the cached
				// authorization then fails.
				reportCheck(app, type_of_report);
				if (type_of_report != TYPE_NO_REPORT) {
					// The cached server check can replace the engine's AUTH_SUCCESS, yet
					// mCheckAvaiable is still set below.
					authResult = localCheck(app, signature, mStorage);
				}
				mCheckAvaiable = true;
			}
		} else {//兼容老key，采用老的方式解析系列号
			// The engine is started only after the server accepts the key, and initEngine's return
			// value is dropped, so authResult reflects the server check alone.
			authResult = openApiCheck(app, appKey);
			if (authResult == AUTH_SUCCESS) {
				mCheckAvaiable = true;
				initEngine(app, res, mSecret);
			}
		}
		
		Log.v("Test--Auth-Finish---code",authResult+"");
		// Published to CommonUtil before the key log is built from it.
		CommonUtil.code = authResult;
		String keyLog = CommonUtil.getPkgSigKeyLog(app, key);
		Log.d("sdkvendorlog:",keyLog);
		
		return authResult;
	}
	
	private int initEngine(Application app, int res, String appKey) {
		// Passing the descriptor with its start offset and length lets the engine read the
		// resource in place inside the package.
		AssetFileDescriptor descriptor = app.getResources().openRawResourceFd(res);
		FileDescriptor fd = descriptor.getFileDescriptor();
		long startOffset = descriptor.getStartOffset();
		long knownLength = descriptor.getLength();

		int recogRespone = ICCardRecognizer.initByFD(app, fd, startOffset, knownLength, appKey);
		Log.v("tag", "recogRespone=" + recogRespone + "appKey：" + appKey);

		// Must load before handleInitEngine calls ScannerEngine.initEngine.
		ScannerEngine.loadLibrary(null);

		return handleInitEngine(app, recogRespone, appKey);

	}

	/**
	 * The scanner is initialized only when the recognizer returned 0, so the first non-zero code
	 * wins. Example: recognizer -3 gives ERROR_EXPIRED without touching the scanner; recognizer 0
	 * and scanner -1 gives ERROR_APP_KEY; any other code such as -5 is returned as is.
	 */
	private int handleInitEngine(Application app, int recogRespone, String appKey) {
		int initRespone = ERROR_INNER;
		if (0 == recogRespone) {
			int scannerRespone = ScannerEngine.initEngine(app, appKey);
			Log.v("tag", "scannerRespone=" + scannerRespone + "appKey：" + appKey);
			initRespone = scannerRespone;
			if (scannerRespone != 0) {
				Log.v("tag", "scannerRespone=" + scannerRespone);
			}
		} else {
			initRespone = recogRespone;
		}

		int authResult = initRespone;

		if (initRespone == -1) {
			authResult = ERROR_APP_KEY;
		} else if (initRespone == -2) {
			authResult = ERROR_APP;
		} else if (initRespone == -3) {
			authResult = ERROR_EXPIRED;
		}

		return authResult;
	}

	private boolean isOpenApiKey(String key) {
		return key.length() < 26;
	}
	
	/**
	 * The result of the request is discarded; its only effects are the saved AUTHINFO entry and
	 * mSecret.
	 */
	private void authAndPostDataInBackground(final Context context, final String pkg, final String appKey, final String signature, final SharedPreferences storage) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				authAndPostData(context, pkg, appKey, signature, storage);
			}
		}).start();
	}
	
	/**
	 * Returns the uppercase hex MD5 of the first signing certificate (32 characters), or null when
	 * there are no signatures or the lookup throws.
	 */
	private String getSignature(Context is, String pkg) {
		try {
			PackageInfo pi = is.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			Signature[] s = pi.signatures;
			if (s.length != 0) {
				Signature sig = s[0];
				return stringMD5(sig.toByteArray());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when MD5 is not available.
	 */
	private String stringMD5(byte[] input) {
		MessageDigest msgDigest = null;
		String output = null;
		try {
			msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.update(input);
			byte[] digest = msgDigest.digest();
			output = byteArrayToHex(digest);
		} catch (Exception e) {
		}
		return output;
	}

	private String byteArrayToHex(byte[] byteArray) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] resultCharArray = new char[byteArray.length * 2];
		int index = 0;
		for (byte b : byteArray) {
			// A negative byte sign-extends on >> 4, so & 0xf keeps only the high nibble:
			// (byte)0xAB is -85, -85 >> 4 is -6, -6 & 0xf is 10, giving "AB".
			resultCharArray[index++] = hexDigits[b >> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b & 0xf];
		}
		return new String(resultCharArray);
	}

	/**
	 * Without cached content it starts a background fetch and reports AUTH_SUCCESS at once, so the
	 * first run succeeds without waiting for the network.
	 */
	private int localCheck(Context context, String signature, SharedPreferences storage) {
		String content = storage.getString(KEY_AUTHINFO, null);

		if (!TextUtils.isEmpty(content)) {
			// parse the content
			Log.v("Test--Local-content",content);
			return authCheck(content, signature, context, pkg, appKey,false);
		} else {
			// get the auth info from the server
			Log.v("Test-Local-No-content","");
			authAndPostDataInBackground(context, pkg, appKey, signature, mStorage);
			return AUTH_SUCCESS;
		}
	}

	/**
	 * With ansynBool true (a fresh server response), error 0 becomes a signature check that also
	 * accepts an empty secret. With false (cached content), a cached ERROR_EXPIRED triggers a
	 * synchronous request on the calling thread, and any other cached error yields AUTH_SUCCESS.
	 * Unparseable JSON gives ERROR_INNER.
	 */
	private int authCheck(String content, String signature, Context context, String pkg, String key, boolean ansynBool) {
		int error = 0;
		String secret = null;
		long deadLine;

		try {
			JSONObject obj = new JSONObject(content);
			error = obj.optInt("error");
			secret = obj.optString("secret");
			deadLine = obj.optLong("deadLine");
			mSecret = secret;
			Log.v("Test-Local--content--detail:","error:"+error+",secret："+secret+",deadLine"+deadLine);
			if (ansynBool) {
				if (error == 0) {
					Log.v("secret:","secret:"+secret+",signature："+signature);
				// The server secret may contain colons; stripping them and uppercasing matches the
				// byteArrayToHex output.
				if (TextUtils.isEmpty(secret) || TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
					error = AppkeySDK.AUTH_SUCCESS;
				} else {
					Log.v("secret:","secret:"+secret+",signature："+signature);
					error = AppkeySDK.ERROR_SIGNATURE;
				}
				}
			} else {
				if (error == ERROR_EXPIRED) {
					error = authAndPostData(context, pkg, key, signature, mStorage); // 此处需要通知服务器
				} else {
					// deadLine is in epoch seconds: with curTime 1001 and deadLine 1000 a
					// background refresh starts, but this call still returns AUTH_SUCCESS.
					long curTime = System.currentTimeMillis() / 1000;
					// Scaled to milliseconds only for stampToDate, whose result is just logged.
					Long deadLineLong=deadLine*1000;
					String deadLinetime=deadLineLong.toString();
					String the_date=stampToDate(deadLinetime);
					Log.v("Test-Time:deadLine date:",the_date);
					Log.v("Test-Time:","currentTime:"+curTime+",deadLine："+deadLine);
					
					if (curTime > deadLine) {
						authAndPostDataInBackground(context, pkg, key, signature, mStorage);
					}
					error = AppkeySDK.AUTH_SUCCESS;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
		return error;
	}

	/**
	 * 
	 * 异步获取是否有效 和 是否失效都写在此处
	 * 
	 * @param context
	 * @param pkg
	 * @param key
	 * @param signature
	 * @param storage
	 */
	private int authAndPostData(Context context, String pkg, String key, String signature, SharedPreferences storage) {

		// Sends "app_id", "device_id" and "app_key" as newline-separated lines; key and package
		// also go unencoded into the query. On HTTP 200 the raw body is saved under AUTHINFO
		// before it is validated; any other status, e.g. 500, is returned as the result;
		// exceptions fall through to INTERNET_ERROR.
		HttpURLConnection con = null;
		try {
			String data = "app_id:" + pkg + '\n' + "device_id:" + getDeviceId(context) + '\n' + "app_key:" + key;
			String strUrl = "https://bcrs.sdkvendor.example/bcr/BCRSDK_Update_Usage_2" + "?" + "app_key=" + key + "&app_id="
					+ pkg;
			Log.v("Test---HTTP--urlStr",strUrl);
			Log.v("Test---HTTP--postData",data);
			
			// webLoginfo is a shared static string that only grows here; nothing shown resets it.
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + data + "\n"
					+ strUrl;

			URL url = new URL(strUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			OutputStream writer = con.getOutputStream();
			writer.write(data.getBytes());
			
			int code = con.getResponseCode();
			
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + "\n" + code
					+ "\n";
			Log.v("Test---HTTP--CODE",code+"");
			
			if (code == HttpURLConnection.HTTP_OK) {
				String content = readContent(con.getInputStream());
				
				CommonUtil.webLoginfo = CommonUtil.webLoginfo + content
						+ "\n";
				
				saveAuthInfo(content, storage);
				return authCheck(content, signature, context, pkg, key,true);
			} else {
				return code;
			}
		} catch (UnknownHostException e) {
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage()
					+ "\n";
		} catch (Exception e) {
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage()
			+ "\n";
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return INTERNET_ERROR;
	}
	
		/**
		 * True for null or for any string containing more than 10 '0' characters, not necessarily
		 * adjacent: fifteen zeros gives true, "123" gives false.
		 */
		private boolean isZeros(String str){
			boolean is = true;
			if(str != null){
				int size = 0;
				char[] array = str.toCharArray();
				for (char c : array) {
					if(c == '0'){
						size++;
					}
				}
	            is =  size>10?true:false;
			}
			return is;
		}

	/**
	 * Each line is re-terminated with "\n", so a non-empty result ends in a newline; bytes are
	 * read in the platform default charset.
	 */
	private String readContent(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		StringBuffer result = new StringBuffer();
		String str;
		while ((str = br.readLine()) != null) {
			result.append(str + "\n");
		}

		return result.toString();
	}

	/**
	 * commit() writes synchronously, so the cache is on disk before authCheck runs.
	 */
	private void saveAuthInfo(String content, SharedPreferences storage) {
		Log.v("Test---HTTP--saveAuthInfo",content);
		storage.edit().putString(KEY_AUTHINFO, content).commit();
	}

	private void debug(String line) {
		Log.v(TAG, line);
	}

	void reportCheck(Context context, int reprot_type) {
		// Any other value, including TYPE_REPORT_EVERY_WEEK and -1, sends nothing.
		switch (reprot_type) {
		case TYPE_NO_REPORT:
			break;
		case TYPE_REPORT_EVERY_TIME:
			sendReport();
			break;
		case TYPE_REPORT_AFTER_YEAR:
			reportLogAfterYear(context);
			break;
		}
	}

	/**
	 * 不在主线程中发报错日志
	 */
	void sendReport() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					report();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 一年后，每次调用都会上传一次报错信息
	 * 
	 * 规则：
	 * 1.保存当前时间到SP中，下次读取后判断是否超过一年
	 * 2.判断如果超过，则上传一次报错日志
	 * 
	 * @param context
	 */
	void reportLogAfterYear(Context context) {
		//第一步，判断SP中有上次写入的时间
		long installTime = mStorage.getLong("PELROFEN-SDK-INSTALL-TIME",-1);
		//第二步，没有则写入当前时间
		if(installTime == -1){
			// The first call records the current time, so the year is counted from that first
			// initialization.
			installTime = System.currentTimeMillis();
			mStorage.edit().putLong("PELROFEN-SDK-INSTALL-TIME",installTime ).commit();
		}
		// The L suffix keeps the product in long arithmetic; 31,536,000,000 ms does not fit in an
		// int.
		long onyear = installTime + 60L*60*24*365*1000;
		long time = System.currentTimeMillis();
		//超过一年则开一个线程上传
		if(time > onyear){
			sendReport();
		}
	}

	/**
	 * Issues a GET with 3-second connect and read timeouts and ignores the response body; it
	 * returns null on every path. The language is lowercased and cut to 5 characters, e.g.
	 * "zh_CN_#Hans" becomes "zh_cn".
	 */
	private String report() {
		try {
			String vendor_id = sVendorId;
			String platform = "Android" + android.os.Build.VERSION.RELEASE;
			String model = android.os.Build.MODEL;
			Locale l = Locale.getDefault();
			String lang = l.toString().toLowerCase();
			lang = lang.substring(0, lang.length() > 5 ? 5 : lang.length());
			String info = "https://download.sdkvendor.example/app/query_updates2" + "?" + "ID=" + urlencode(sClientId) + "&"
					+ "PL=" + urlencode(platform) + "&" + "PV=" + VERSION + "&" + "P=" + sSdkName + "&" + "VE="
					+ vendor_id + "&" + "M=" + urlencode(model) + "&" + "L=" + l.getCountry() + "&LANG=" + lang;

			URL url = new URL(info);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(3 * 1000);
			con.setReadTimeout(3 * 1000);
			int code = con.getResponseCode();
			con.disconnect();
			// debug
			Log.v("report info: ", info);
			Log.v("report code", String.valueOf(code));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * If the encoding is rejected, the input is returned unchanged.
	 */
	private String urlencode(String src) {
		try {
			src = URLEncoder.encode(src, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return src;
	}

	/**
	 * A stored id is decrypted, and the stored string is kept if decryption throws. Otherwise
	 * candidates are tried in order: telephony device id, then ro.serialno when that is empty or
	 * mostly zeros, then ANDROID_ID, then the current time in milliseconds. The result is
	 * encrypted and stored, so later calls take the first branch.
	 */
	public String getDeviceId(Context context) {
		SharedPreferences sp = mStorage;
		String deviceId = sp.getString(KEY_DEVICEID, null);

		if (deviceId != null) {
			try {
				deviceId = AESEncryptor.decrypt(aesKeyValueString, deviceId);
			} catch (Exception e) {
				Log.d("AESEncryptor", "AESEncryptor error");
			}
		} else {
			// unique id
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			} catch (Exception e) {
				Log.d("TelephonyManager", "TelephonyManager error");
			}
			if (TextUtils.isEmpty(deviceId) || isZeros(deviceId)) {
				try {
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class);
					// SystemProperties.get is static, so the receiver passed to invoke is ignored.
					deviceId = (String) get.invoke(c, "ro.serialno");
				} catch (Exception e) {
					Log.d("ro.serialno", "ro.serialno error");
				}
			}

			if (TextUtils.isEmpty(deviceId))
				deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// last choice
			if (TextUtils.isEmpty(deviceId))
				deviceId = System.currentTimeMillis() + "";

			// save
			try {
				deviceId = AESEncryptor.encrypt(aesKeyValueString, deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sp.edit().putString(KEY_DEVICEID, deviceId).commit();
		}

		return deviceId;
	}
	// *************************************兼容老key******************************************//

	private int openApiCheck(Context context, String key) {
		// A valid cached AUTHINFOOPEN entry lets the call return at once and refresh in the
		// background; otherwise the synchronous server request decides the result.
		SharedPreferences storage = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		String pkg = context.getPackageName();
		String signature = getSignature(context, pkg);

		debug(" pkg " + pkg + " " + signature);
		int authResult = localCheckApi(context, signature, storage);
		
		if(authResult != AUTH_SUCCESS){
			authResult = authAndPostDataApi(context, pkg, key, signature, storage);
		} else {
			authAndPostDataInBackgroundApi(context, pkg, key, signature, storage);
		}
		return authResult;
	}

	/**
	 * Missing cache reports ERROR_EXPIRED so that openApiCheck goes online.
	 */
	private int localCheckApi(Context context, String signature, SharedPreferences storage) {
		String content = storage.getString(KEY_AUTHINFO_OPEN, null);

		if (!TextUtils.isEmpty(content)) {
			// parse the content
			return authCheckApi(content, signature);
		}

		// get the auth info from the server
		return ERROR_EXPIRED;
	}

	/**
	 * Stricter than authCheck: state 0 also needs a matching or empty secret and an unexpired
	 * deadLine in seconds. A missing deadLine reads as 0, so the result is ERROR_EXPIRED; curTime
	 * 1001 against deadLine 1000 also gives 103. A nonzero server error is returned unchanged.
	 */
	private int authCheckApi(String content, String signature) {
		int state = 0;
		String secret = null;
		long deadLine;
		try {
			JSONObject obj = new JSONObject(content);
			state = obj.optInt("error");
			secret = obj.optString("secret");
			deadLine = obj.optLong("deadLine");
			mSecret = secret;
			long curTime = System.currentTimeMillis() / 1000;
			if (state == 0) {
				if (TextUtils.isEmpty(secret) || TextUtils.equals(signature, secret.replace(":", "").toUpperCase())) {
					if (curTime > deadLine) {
						state = ERROR_EXPIRED;
					}
				} else {
					state = ERROR_SIGNATURE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_INNER;
		}
		return state;
	}

	private void saveAuthInfoApi(String content, SharedPreferences storage) {
		Log.v("Test---HTTP--saveAuthInfo--OPNE",content);
		storage.edit().putString(KEY_AUTHINFO_OPEN, content).commit();
	}

	/**
	 * Same request as authAndPostData, but it enables output, caches under AUTHINFOOPEN and maps
	 * every non-200 status to SERVER_ERROR.
	 */
	private int authAndPostDataApi(Context context, String pkg, String key, String signature,
			SharedPreferences storage) {
		HttpURLConnection con = null;
		try {

			String data = "app_id:" + pkg + '\n' + "device_id:" + getDeviceId(context) + '\n' + "app_key:" + key;
			String strUrl = "https://bcrs.sdkvendor.example/bcr/BCRSDK_Update_Usage_2" + "?" + "app_key=" + key + "&app_id="
					+ pkg;
			
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + data + "\n"
					+ strUrl;
			
			URL url = new URL(strUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream writer = con.getOutputStream();
			writer.write(data.getBytes());
			int code = con.getResponseCode();
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + "\n" + code
					+ "\n";
			if (code == HttpURLConnection.HTTP_OK) {
				String content = readContent(con.getInputStream());
				
				CommonUtil.webLoginfo = CommonUtil.webLoginfo + content
						+ "\n";
				
				saveAuthInfoApi(content, storage);
				return authCheckApi(content, signature);
			} else {
				return SERVER_ERROR;
			}
		} catch (UnknownHostException e) {
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage()
					+ "\n";
		} catch (Exception e) {
			CommonUtil.webLoginfo = CommonUtil.webLoginfo + e.getMessage()
					+ "\n";
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return INTERNET_ERROR;
	}
	
	/**
	 * The request result is discarded; only the refreshed AUTHINFOOPEN entry and mSecret change.
	 */
	private void authAndPostDataInBackgroundApi(final Context context, final String pkg, final String key, final String signature, final SharedPreferences storage) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				authAndPostDataApi(context, pkg, key, signature, storage);
			}
		}).start();
	}

	/**
	 * Takes the five characters ending two before the last '-', or characters 20 to 24 when there
	 * is no '-', parses them as hex and adds 20000000. Example: "2AB0E" is 174862, giving
	 * "20174862"; sums below 20150000 give null, and non-hex text gives "error".
	 */
	public static String getExpireDate(String key) {
		int i = key.lastIndexOf('-');
		try {
			String exString = i > 0 ? key.substring(i - 6, i - 1) : key.substring(20, 25);
			i = Integer.parseInt(exString, 16) + 20000000;
			return i < 20150000 ? null : i + "";
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "error";
		}
	}
	
	/**
	 * Everything after the last '-' is passed through convert; a key with no '-' after index 0
	 * gives null. Example: suffix "nop" becomes "abc".
	 */
	public static String getVenodrId(String key){
		int i = key.lastIndexOf('-');
		try {
			if(i > 0){
				String venodr = key.substring(i + 1);
				char[] venodrArray = new char[venodr.length()];
				for (int j = 0; j < venodrArray.length; j++) {
					venodrArray[j] = convert(venodr.charAt(j));
				}
				return new String(venodrArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rotates letters by 13 within their own case and leaves other characters unchanged, so
	 * applying it twice restores the input: 'n' is 110, plus 13 is 123, which exceeds 'z' (122)
	 * and wraps to 123 - 122 + 97 - 1 = 97, 'a'.
	 */
	static char convert(char ch){
		int r = ch;
		if(ch >= 'a' && ch <='z'){
			r = ch+13;
			if(r > 'z'){
				r= r - 'z' + 'a' -1;
			}
		} else if(ch >= 'A' && ch <= 'Z'){
			r = ch+13;
			if(r > 'Z'){
				r= r - 'Z' + 'A' -1;
			}
		}
		return (char) r;
	}
	
	/**
	 * Reads the single character just before the last '-', or the last character when no '-'
	 * follows index 0; a non-digit gives -1. Example: "...2-xyz" gives 2, TYPE_REPORT_AFTER_YEAR.
	 */
	public static int getReportType(String key) {
		int i = key.lastIndexOf('-');
		int result = -1;
		try { 
			if(i > 0){
				result = Integer.parseInt(key.substring(i - 1, i));
			} else {
				result = Integer.parseInt(key.substring(key.length() - 1, key.length()));
			}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				}
		return result;
	}

	/**
	 * 判断设备是否有navigationbar
	 * 
	 * @param activity
	 * @return true 有 false 没有
	 */
	public static boolean checkDeviceHasNavigationBar(Context activity) {
		// Infers a navigation bar from missing hardware keys: it is true when either the permanent
		// menu key or the back key is absent, without querying the bar itself.
		boolean haveNav = false;

		boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		if (!hasMenuKey || !hasBackKey) {
			haveNav = true;
		}
		return haveNav;
	}
	
	/**
	 * s must be epoch milliseconds as decimal text; a non-numeric string throws
	 * NumberFormatException. It is formatted in the default time zone.
	 */
	public static String stampToDate(String s){
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long lt = new Long(s);
        Date date = new Date(lt);
        res = simpleDateFormat.format(date);
        return res;
    }
	
	
}
