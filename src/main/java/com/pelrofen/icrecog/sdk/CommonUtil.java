/*
 * Helper routines for the recognition SDK: a one-entry error log on external storage, a diagnostic
 * report, message tables for return codes, and recursive file deletion. getPkgSigKeyLog ties most
 * of them together. It reads the package name and the MD5 of the signing certificate, and adds the
 * app key, its expiry date and the shared static webLoginfo and code. It then writes the text
 * through writeEror_to_txt and returns it. Those two statics are public and appear in the report
 * only once they differ from their initial values.
 */
package com.pelrofen.icrecog.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.pelrofen.icrecog.sdk.key.AppkeySDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;

public class CommonUtil
{
	private static final String DIR_LOG_RESULT_PATH = "ExampleLog";
	private static final String DIR_LOG_RESULT_FILENAME = "ExampleLog.txt";
	
	public static String webLoginfo="";
	
	/**
	 * -100 means no init code is recorded, and getPkgSigKeyLog omits the code and message lines
	 * while it holds that value.
	 */
	public static int code=-100;
	
	/**
	 * The trailing slash lets the file name be appended directly when the log file is built.
	 */
	public final static String DIR_LOG_RESULT = Environment
			.getExternalStorageDirectory() + "/"+DIR_LOG_RESULT_PATH+"/";
	
	
	/**
	 * Directory and file are created if missing, and createNewFile or close can throw to the
	 * caller. A failed write is only printed.
	 */
	public static void writeEror_to_txt(String erro) throws IOException
	{
		File erroFileDirectory = new File(DIR_LOG_RESULT);
		if (!erroFileDirectory.exists())
		{
			erroFileDirectory.mkdirs();
		}
		File file = new File(DIR_LOG_RESULT + DIR_LOG_RESULT_FILENAME);
		if (!file.exists())
		{
			file.createNewFile();
		}
		FileWriter fw=null;
		String writeDate="时间:"+get_nowDate()+"---error:"+erro;
		try
		{
			 // Append mode is false, so each call overwrites the file and it keeps only the latest
			 // entry.
			 fw = new FileWriter(file, false);
			 fw.write(writeDate+"\r\n");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(fw!=null)
				fw.close();
		}
	}
	
	public static String get_nowDate()
	{
		String now_date;// 当前时间
		Calendar calendar = Calendar.getInstance();
		int years = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1. Nothing is zero-padded, so month index 2 and
		// day 5 give year-3-5.
		int months = calendar.get(Calendar.MONTH) + 1;
		int days = calendar.get(Calendar.DATE);
		now_date = String.valueOf(years) + "-" + String.valueOf(months) + "-"
				+ String.valueOf(days);

		return now_date;
	}
	
	
	/**
	 * appkey must not be null, since its length is read. The report is returned even when writing
	 * the log file fails, because that IOException is swallowed.
	 */
	public static String getPkgSigKeyLog(Context context,String appkey)
	{
		StringBuffer sbBuffer=new StringBuffer();
		String pkg=context.getPackageName();
		String sig=getSignature(context,pkg);
		sbBuffer.append("请将下面日志发送给示例公司技术支持：");
		sbBuffer.append("Pkg:"+(pkg==null?"":pkg)+"\n");
		sbBuffer.append("Sig:"+(sig==null?"":sig)+"\n");
		sbBuffer.append("Appkey:"+appkey+"\n");
		// The expiry date is decoded only for keys of at least 26 characters. Shorter keys get no
		// ExpireDate line.
		if(appkey.length()>=26)
		{
			String date=AppkeySDK.getExpireDate(appkey);
			sbBuffer.append("ExpireDate:"+date+"\n");
		}
		if(!TextUtils.isEmpty(webLoginfo))
		{
			sbBuffer.append("web response:"+webLoginfo+"\n");
		}
		if(code!=-100)
		{
			sbBuffer.append("init code:"+code+"\n");
			sbBuffer.append("init msg:"+CommonUtil.commentMsg(code)+"\n");
		}
		try
		{
			CommonUtil.writeEror_to_txt(sbBuffer.toString());
		}
		catch (IOException e)
		{
		}
		return sbBuffer.toString();
	}
	
	/**
	 * Returns the uppercase hex MD5 of the first signing certificate, or null when there are no
	 * signatures or any lookup step throws.
	 */
	private static String getSignature(Context context, String pkg)
	{
		try
		{
			PackageInfo packageInfo=context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			Signature[] signatures=packageInfo.signatures;
			if(signatures.length!=0)
			{
				Signature signature=signatures[0];
				return stringMD5(signature.toByteArray());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A 16-byte MD5 digest becomes 32 hex characters. Null is returned if the digest cannot be
	 * computed.
	 */
	private static String stringMD5(byte[] byteStr)
	{
		MessageDigest messageDigest = null;
		String md5StrBuff=null;
		try
		{
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.update(byteStr);
			byte[] byteArray = messageDigest.digest();

			md5StrBuff = byteArrayToHex(byteArray);


		}
		catch (Exception e)
		{
		}
		
		return md5StrBuff;
	}

	private static String byteArrayToHex(byte[] byteArray)
	{

		// 首先初始化一个字符数组，用来存放每个16进制字符
		char[] hexDigits =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
				'E', 'F' };
		StringBuilder md5StrBuff = new StringBuilder();
		// 遍历byte数组，通过位运算转换成字符放到缓冲区中
		for (byte b : byteArray)
		{
			// Shifting a signed byte sign-extends it, and the 0x0f mask removes those bits. For
			// byte 0xAB (-85), -85 >> 4 is -6, and -6 & 0x0f is 10, giving 'A'. Then 0xAB & 0x0f
			// is 11, giving 'B', so the pair is "AB".
			md5StrBuff.append(hexDigits[(b >> 4) & 0x0f]);
			md5StrBuff.append(hexDigits[b & 0x0f]);
		}

		return md5StrBuff.toString();
	}
	
	public static void deleteAll(File f)
	{
		if(f==null)
		{
			return;
		}
		// list() is null for a plain file or an unreadable path, and empty for an empty directory.
		// Both cases fall through to a single delete.
		String[] fileArr=f.list();
		if(fileArr!=null)
		{
			if(!f.isFile()&&f.list().length!=0)
			{
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					// Each child is emptied recursively before its own delete. A second delete of
					// an already removed child just returns false, and every result is ignored.
					deleteAll(files[i]);
					files[i].delete();
				}
				if (f.exists())
				{
					f.delete();
				}
			}
			else
			{
				f.delete();
			}
		}
		else
		{
			// A plain file has no list.
			f.delete();
		}
		
	}
	
	//初始化返回码翻译
		public static String commentMsg(int errorCode)
		{
			// Unlisted codes return null; each negative code shares its message with an AppkeySDK code.
			String mErrorMsg=null;
			// The AppkeySDK constants must be compile-time values distinct from -1, -2, -3 and
			// each other, or the duplicate case labels will not compile.
			switch (errorCode)
			{
			case AppkeySDK.AUTH_SUCCESS:
				mErrorMsg="初始化成功";
				break;
			case -1:
			case AppkeySDK.ERROR_APP_KEY:
				mErrorMsg="AppKEY错误";
				break;
			case -3:
			case AppkeySDK.ERROR_EXPIRED:
				mErrorMsg="超过时间限制";
				break;
			case -2:
			case AppkeySDK.ERROR_PACKAGENAME:
				mErrorMsg="包名有误";
				break;
			case AppkeySDK.ERROR_DEVICE_NUM_LIMITED:
				mErrorMsg="达到设备限制";
				break;
			case AppkeySDK.ERROR_SIGNATURE:
				mErrorMsg="签名有误";
				break;
			case AppkeySDK.ERROR_INNER:
				mErrorMsg="其他错误";
				break;
			case AppkeySDK.SERVER_ERROR:
				mErrorMsg="服务器错误";
				break;
			case AppkeySDK.INTERNET_ERROR:
				mErrorMsg="网络错误";
				break;
			case AppkeySDK.ERROR_APP:
				mErrorMsg="包名/签名错误";
				break;
			}
			return mErrorMsg;
		}
		
		//识别返回码翻译
		public static String commentMsgRecg(int errorCode)
		{
			String mErrorMsg;
			// Only -1 to -6 have their own messages. Every other code, including 0 and positives,
			// gets the generic cannot-recognise message, so the result is never null.
			switch (errorCode)
			{
			case -1:
				mErrorMsg="指针内存错误";
				break;
			case -2:
				mErrorMsg="队列内存错误";
				break;
			case -3:
				mErrorMsg="内存分配错误";
				break;
			case -4:
				mErrorMsg="不可识别的证件";
				break;
			case -5:
				mErrorMsg="在证件中没有文字内容";
				break;
			case -6:
				mErrorMsg="临时数据错误";
				break;
			default:
				mErrorMsg="证件无法识别";
				break;
			}
			return mErrorMsg;
		}
		
}
