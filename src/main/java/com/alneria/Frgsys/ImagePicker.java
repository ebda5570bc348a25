/*
 * Launches the system camera, gallery picker, system crop and a custom mask camera on one stored
 * Activity, and handles their results in onActivityResult by request code. Each result reloads the
 * image, shrinks it to the native maximum side, re-saves it as JPEG at the native quality to the
 * path from getCameraPhotoPath, then reports the path through native callbacks. For multi-page
 * work, each accepted result saves one page, advances currentPhotoIndex and relaunches with a
 * fresh path from getNextCameraPhotoPath. init must run before any launch. Helpers also recompress
 * files, build yyyyMMddHHmmss numbers and turn a JPEG into Base64 raw pixels.
 */
package com.alneria.Frgsys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker
{

	public static final int NONE = 0;
	public static final int PHOTOGRAPH = 1;// 拍照
	public static final int PHOTOSELECT = 2;// 选取图片
	public static final int PHOTORESOULT = 3;// 结果
	public static final int PHOTOFOROCR = 4;// 拍照，不用裁剪
	public static final int PHOTOFORCROP = 5;// 拍照后裁剪
	public static final int CROPRESULT = 6;//crop的照片拷贝到cameraPhotoPath
	public static final int PHOTOFORMULTI = 7; //拍摄单页多页图片
	public static final int PHOTOSELECTMULTI = 8; //选择单页多页图片

	public static final String IMAGE_UNSPECIFIED = "image/*";

	private static ImagePicker instance = null;
	/**
	 * Every launch calls startActivityForResult on this static Activity, so init must be called
	 * first; otherwise getUriFromFilePath throws NullPointerException and the other launches fail
	 * when they use it.
	 */
	private static Activity activity = null;
	/**
	 * init sets this to true, which sends the custom and ID-card captures to CameraActivity; when
	 * false they use takeOldPhotoAndCrop with the system camera and crop.
	 */
	private static Boolean isCamera2Supported = false;

	//根据名称拍照
	public static final String PHOTO_CUSTOM_A4 = "A4";      //A4纸
	public static final String PHOTO_CUSTOM_HOUSEHOLD = "Household";    //户口本首页
	public static final String PHOTO_CUSTOM_HOUSEHOLD2 = "Household2";    //户口本首页

	/**
	 * openPhoto and openCamera compare the native page count with 1 to choose a single capture,
	 * while page renumbering in getNextCameraPhotoPath and onActivityResult runs only when the
	 * count equals MULTI_PAGE.
	 */
	static final int SINGLE_PAGE = 0;
	static final int FRONT_BACK_PAGE = 1;
	static final int MULTI_PAGE = 2;
	static final int NONE_PAGE = 3;

	private static int _photoPageCount = NONE_PAGE;
	/**
	 * takeOldPhotoAndCrop stores the mask size here so that the PHOTOFORCROP result, which arrives
	 * later, can pass it on to cropImg.
	 */
	public static int cropWidth = 600;
	public static int cropHeight = 600;
	/**
	 * State of the multi-page loop: the target path of the page in progress, how many pages were
	 * already taken (0 for the first), and the page number read from a "#p<n>#" marker, or -1 if
	 * none was read.
	 */
	private static String currentPhotoPath = "";
	private static int currentPhotoIndex = 0;
	private static int curPage = -1;


	private Uri imageFileUri = null;

	public static ImagePicker getInstance() {
		if (instance == null)
			instance = new ImagePicker();
		return instance;
	}

	public void init(Activity activity) {
		ImagePicker.activity = activity;

		isCamera2Supported = true;
	}

	/**
	 * 拍摄单页多页图片
	 */
	public native static int getMultiPhotoEnable();

	/**
	 * 单页多页照片页数
	 */
	public native static int getPhotoPageCount(String fileName);

	/**
	 * 图片压缩的宽高最大值
	 */
	public native static int getPhotoWHMaxValue();

	/**
	 * 图片压缩的质量
	 */
	public native static int getPhotoCompressPercent();

	public native static String getCameraPhotoPath();

    public static native void onImageSaved(String imagePath);

	public static native void onAddPagePhoto(String imagePath);
	/**
	 * 去进行ocr
	 */
    public static native void onOcrPhoto(String imagePath, int nPageInfo);

	/**
	 * Returns true at the first camera that reports the FULL hardware level, and false if there is
	 * none or if the query throws; a missing level value fails while unboxing and is caught as
	 * NullPointerException.
	 */
	public static Boolean checkCamera2() {
		Boolean result = false;
		CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String cameraId : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
				int support = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				if (support == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
					return true;   //找到Camera2.0
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
		return result;
	}

	/**
	 * 打开相册
	 */
	public static void openPhoto() {

		// When the native flag is 1, the text between "#c" and the next "#" names the document
		// type. For example, in ".../X#cAB#p3#.jpg" the substring starts one after "#", so "cAB"
		// is passed to getPhotoPageCount. A count of 1 opens the plain picker. Any other count
		// starts the multi-page loop, and so does a path with no marker, because the count then
		// stays SINGLE_PAGE, which is 0.
		int wholeCount = getMultiPhotoEnable();
        if (wholeCount != 1) {
        	openPhotoGeneral();
		} else {
			_photoPageCount = SINGLE_PAGE;
			String fileName = getCameraPhotoPath();
			int cbIdx = fileName.lastIndexOf("#c");
			int ceIdx = fileName.indexOf("#", cbIdx + 2);
			if (cbIdx != -1 && ceIdx != -1) {
				String cName = fileName.substring(cbIdx + 1, ceIdx);
				_photoPageCount = getPhotoPageCount(cName);
			}

			if (_photoPageCount == 1)
			{
				openPhotoGeneral();
			} else {
				openMultiPhoto();
			}
		}
	}

	private static void openPhotoGeneral() {
		// The picked image comes back as PHOTOSELECT; its path is resolved with getPath and then
		// copied to getCameraPhotoPath.
		Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		albumIntent.setType(IMAGE_UNSPECIFIED);
		activity.startActivityForResult(albumIntent, ImagePicker.PHOTOSELECT);
	}

	/**
	 * 拍照
	 */
	public static void openCamera() {

		int wholeCount = getMultiPhotoEnable();
		if (wholeCount != 1) {
			takePhotoGeneral();
		} else {
			_photoPageCount = SINGLE_PAGE;
			String fileName = getCameraPhotoPath();
			int cbIdx = fileName.lastIndexOf("#c");
			int ceIdx = fileName.indexOf("#", cbIdx + 2);
			if (cbIdx != -1 && ceIdx != -1) {
				String cName = fileName.substring(cbIdx + 1, ceIdx);
				_photoPageCount = getPhotoPageCount(cName);
			}

			if (_photoPageCount == 1)
			{
				takePhotoGeneral();
			} else {
				takeMultiPhoto();
			}
		}
	}

	/**
	 * 调用拍照接口 使用系统的拍照
	 */
	public static void takePhotoGeneral() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", false);
		// The camera writes the full-size image straight to getCameraPhotoPath; the PHOTORESOULT
		// branch then reloads that file and shrinks it.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutFileUri());
		activity.startActivityForResult(intent, ImagePicker.PHOTORESOULT);
	}

	/**
	 * 调用自定义拍照界面
	 */
	public static void takePhotoCustom(int width, int height) {
		// Only negative sizes fall back to 600; zero passes through to the mask unchanged.
		if (width < 0) {
			width = 600;
		}
		if (height < 0) {
			height = 600;
		}

		if (isCamera2Supported) {
			Intent mainIntent = new Intent(activity, CameraActivity.class);
			mainIntent.putExtra("outputFilePath", getCameraPhotoPath());
			mainIntent.putExtra("contentType", "CustomSize");
			mainIntent.putExtra("maskWidth", width);
			mainIntent.putExtra("maskHeight", height);
			activity.startActivityForResult(mainIntent, ImagePicker.PHOTORESOULT);
		} else {
			takeOldPhotoAndCrop(new Size(width, height));
		}
	}

	public static void takePhotoCustom(String type) {
		// Names are matched ignoring case, so "a4" selects the A4 mask; any unknown name gives
		// 600×600.
		if (type.equalsIgnoreCase(PHOTO_CUSTOM_A4)) {
			takePhotoCustom(MaskView.PAPER_A4_SIZE.getWidth(), MaskView.PAPER_A4_SIZE.getHeight());
		} else if (type.equalsIgnoreCase(PHOTO_CUSTOM_HOUSEHOLD)) {
			takePhotoCustom(MaskView.HOUSEHOLD_SIZE.getWidth(), MaskView.HOUSEHOLD_SIZE.getHeight());
		} else if (type.equalsIgnoreCase(PHOTO_CUSTOM_HOUSEHOLD2)) {
			takePhotoCustom(MaskView.HOUSEHOLD_SIZE2.getWidth(), MaskView.HOUSEHOLD_SIZE2.getHeight());
		} else {
			takePhotoCustom(600, 600); //默认600*600
		}
	}

	/**
	 * 拍照并进行裁剪：调用系统拍照，保存为临时文件，再通过裁剪生成最终照片文件。
	 */
	private static void takeOldPhotoAndCrop(Size size) {
		cropWidth = size.getWidth();
		cropHeight = size.getHeight();
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra("return-data", false);
		// The camera writes to the ".tmp.jpg" sibling, crop later writes the final file, and the
		// CROPRESULT branch deletes the temporary one.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getOutTempFileUri());
		cameraIntent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(cameraIntent, ImagePicker.PHOTOFORCROP);
	}

	private static void takeMaskPhoto(String type) {

		Intent mainIntent = new Intent(activity, CameraActivity.class);
		mainIntent.putExtra("outputFilePath", getCameraPhotoPath());
		mainIntent.putExtra("contentType", type);
		activity.startActivityForResult(mainIntent, ImagePicker.PHOTORESOULT);
	}

	/**
	 * 拍摄A4纸
	 */
	public static void takePhotoPaperA4() {
		if (isCamera2Supported) {
			takePhotoCustom(PHOTO_CUSTOM_A4);
		} else {
			takeOldPhotoAndCrop(MaskView.PAPER_A4_SIZE);
		}
	}

	/**
	 * 拍摄户口本首页或人口信息页
	 */
	public static void takePhotoHousehold() {
		// Both branches use the HOUSEHOLD_SIZE2 mask, not HOUSEHOLD_SIZE.
		if (isCamera2Supported) {
			takePhotoCustom(PHOTO_CUSTOM_HOUSEHOLD2);
		} else {
			takeOldPhotoAndCrop(MaskView.HOUSEHOLD_SIZE2);
		}
	}

	/**
	 * 拍摄身份证正面
	 */
	public static void takeIdcardFront( )
	{
		if (isCamera2Supported) {
			takeMaskPhoto("IDCardFront");
		} else {
			takeOldPhotoAndCrop(MaskView.IDCARD_SIZE);
		}
	}

	/**
	 * 拍摄身份证反面
	 */
	public static void takeIdcardBack( )
	{
		if (isCamera2Supported) {
		    takeMaskPhoto("IDCardBack");
		} else {
			takeOldPhotoAndCrop(MaskView.IDCARD_SIZE);
		}
	}

	private static String getCameraTempPhotoPath() {
		// For "/a/p.jpg" this gives "/a/p.jpg.tmp.jpg", kept in the same folder as the final
		// photo.
		return getCameraPhotoPath() + ".tmp.jpg";
	}

	private static Uri getOutFileUri() {
		return getUriFromFilePath(getCameraPhotoPath());
	}

	private static Uri getOutTempFileUri() {
		return getUriFromFilePath(getCameraTempPhotoPath());
	}

	private static Uri getUriFromFilePath(String filePath) {
		if (ImagePicker.activity == null || filePath == null) {
			throw new NullPointerException();
		}

		return Uri.fromFile(new File(filePath));
	}

	// 质量压缩方法
	private Bitmap compressImage(Bitmap image, int size) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

		int options = 100;
		while (baos.toByteArray().length / 1024 > size) { // 循环判断压缩后图片是否大于size KB,大于继续压缩
			baos.reset();// 重置baos即清空baos
			options -= 10;// 每次都减少10
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		return bitmap;
	}

	/**
	 * A file URI yields its path directly. A content URI yields the DATA column of the first
	 * matching row. Anything else gives null, which onActivityResult logs as "null path".
	 */
	private String getPath(final Context context, final Uri imageUri) {
		String path = null;
		if (imageUri != null) {
			String scheme = imageUri.getScheme();
			if ("file".equals(scheme)) {
				path = imageUri.getPath();
			} else if ("content".equals(scheme)) {

				String uriPath = imageUri.getPath();
				// A content path holding both "http" and ".com" is treated as remote and gives
				// null without a query.
				if (uriPath.contains("http") && uriPath.contains(".com")) {
					//网络路径
					return null;
				}

				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null,
						null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						path = cursor.getString(0);
					}
					cursor.close();
				}
			}
		}

		return path;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result does nothing, which also stops any multi-page loop.
		if (resultCode == Activity.RESULT_OK) {
	        // Quality and maximum side are read from native code once per result and used by every
	        // branch below.
	        int importQuality = getPhotoCompressPercent();
	        int maxValue = getPhotoWHMaxValue();
			switch (requestCode) {
			case PHOTOGRAPH:
				if (data != null) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// This branch saves only the small bitmap returned in the "data" extra,
						// and only when external storage is mounted.
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");

						String fileName = getCameraPhotoPath();
						saveMyBitmap(fileName, bitmap, importQuality);

						onImageSaved(fileName);
					} else {
						Log.i("TestFile",
								"SD card is not avaiable/writeable right now.");
					}
				}
				break;
			case PHOTOSELECTMULTI:
			case PHOTOSELECT:
				if (data != null) {

					Uri uri = data.getData();
					String selectPath = getPath(activity, uri);
					if (selectPath == null) {
						MainActivity.logAndroidMessage("null path=>"
								+ uri.toString());
					} else {
			            int w = maxValue;
			            int h = maxValue;
			            try {
			                Bitmap bitmap = loadBitmap(selectPath, w, h);
			                if (bitmap != null) {
								String cachePath = getCameraPhotoPath();
								if (requestCode == PHOTOSELECTMULTI) {
									// In the multi-page loop the picked image goes to the page
									// path prepared by doOpenMultiPhoto, not to the fixed camera
									// path.
									cachePath = currentPhotoPath;
								}
				                saveMyBitmap(cachePath, bitmap, importQuality);
			                }
			            } catch (Exception e) {
	                        MainActivity.logAndroidMessage(e.getMessage());
	                        // An exception here ends handling with no callback and no relaunch. A
	                        // null bitmap from loadBitmap skips the save but still reports the
	                        // path below.
	                        return;
			            }

						if (requestCode == PHOTOSELECTMULTI) {
							onImageSaved(currentPhotoPath);
							// Pages after the first are also reported with a "n:" prefix, where n
							// = curPage + currentPhotoIndex - 1. For example, curPage 3 and index
							// 1 give "3:" followed by the path.
							if (_photoPageCount == MULTI_PAGE && curPage != -1 && currentPhotoIndex > 0) {
								onAddPagePhoto(String.format("%d:", curPage + currentPhotoIndex - 1) + currentPhotoPath);
							}
							currentPhotoIndex++;
							// The index is advanced before relaunching, so getNextCameraPhotoPath
							// builds the name of the next page.
							doOpenMultiPhoto();
						} else {
							onImageSaved(getCameraPhotoPath());
						}
					}
				} else {
					MainActivity.logAndroidMessage("select photo with no data");
				}

				break;
			case PHOTOFORMULTI:
			// The camera, custom camera and crop have already written the file, so this step only
			// rescales it to maxValue and rewrites it at importQuality in place.
			case PHOTORESOULT:
		    case CROPRESULT:
		        try {
					String cachePath = getCameraPhotoPath();
					if (requestCode == PHOTOFORMULTI) {
						cachePath = currentPhotoPath;
					}
					int w = maxValue;
					int h = maxValue;
					Bitmap bitmap = loadBitmap(cachePath, w, h);
					if (bitmap != null) {
						saveMyBitmap(cachePath, bitmap, importQuality);
					}
				} catch (Exception e) {
					// Failures while taking multiple pages are not logged, but the page is still
					// reported and the loop still continues.
					if (requestCode != PHOTOFORMULTI) {
						MainActivity.logAndroidMessage(e.getMessage());
					}
		        }

				if (requestCode == PHOTOFORMULTI) {
					onImageSaved(currentPhotoPath);
					if (_photoPageCount == MULTI_PAGE && curPage != -1 && currentPhotoIndex > 0) {
						onAddPagePhoto(String.format("%d:", curPage + currentPhotoIndex - 1) + currentPhotoPath);
					}
					currentPhotoIndex++;
					doTakeMultiPhoto();
				} else {
					onImageSaved(getCameraPhotoPath());
				}
		        // 裁剪完成后删除临时照片
		        if (requestCode == CROPRESULT) {
                    deleteFile(getCameraTempPhotoPath());
		        }
		        break;
			// Errors while rescaling are ignored, and the OCR callback always runs with the camera
			// path and page info 0.
			case PHOTOFOROCR: //拍照后直接进行ocr
				try {
					String cachePath = getCameraPhotoPath();
					int w = maxValue;
					int h = maxValue;
					Bitmap bitmap = loadBitmap(cachePath, w, h);
					if (bitmap != null) {
						saveMyBitmap(cachePath, bitmap, importQuality);
					}
				} catch (Exception e) {
				}

				onOcrPhoto(getCameraPhotoPath(), 0);
				break;
			case PHOTOFORCROP:
                // The temporary camera image is handed to cropImg with the size stored by
                // takeOldPhotoAndCrop.
                cropImg(getOutTempFileUri(), cropWidth, cropHeight);
                break;
			default:
				break;
			}
		}
	}

	/**
	 * Index 0 returns the native path unchanged. Later indices keep the text before the 14
	 * characters ahead of "#c", swap those characters for the current time, and keep the rest. In
	 * MULTI_PAGE mode the page number also moves by the index: with ".../S" + 14 digits +
	 * "#cAB#p2#.jpg" and index 1, the result is ".../S" + now + "#cAB#p3#.jpg". The parsed page is
	 * also stored in curPage, which onActivityResult reads.
	 */
	public static String getNextCameraPhotoPath() {
		String currentPath = getCameraPhotoPath();
		if (currentPhotoIndex == 0) {
			currentPhotoPath = currentPath;
		} else {
			// 文件名中 "#c" 之前是 yyyyMMddHHmmss 格式的时间
			int cbIdx = currentPath.lastIndexOf("#c");
			// Only the length of this string is used: 14, the width of a yyyyMMddHHmmss stamp. The
			// stamp is assumed to sit just before "#c".
			String dateTimeString = "20201111151255";
			int nLen = dateTimeString.length();

			int dateTimeStart = cbIdx - nLen;
			if (dateTimeStart < 0) {
				// No room for a stamp before "#c", or no "#c": nothing is swapped, and the time goes
				// in before "#c", else before the extension.
				int dotIdx = currentPath.lastIndexOf('.');
				// Example: "/d/x.jpg" has no "#c" and a dot after the last slash, so the time is
				// inserted before ".jpg".
				cbIdx = cbIdx != -1 ? cbIdx : dotIdx > currentPath.lastIndexOf('/') ? dotIdx : currentPath.length();
				dateTimeStart = cbIdx;
			}

			String firstPhotoPath = currentPath.substring(0, dateTimeStart);
			String backName = currentPath.substring(cbIdx);
			String nameBack = "";
			String nameESuffix = "";
			if (_photoPageCount == MULTI_PAGE) {
				try {
					int pbIdx = backName.lastIndexOf("#p");
					int ceIdx = backName.indexOf("#", pbIdx + 2);
					if (pbIdx != -1 && ceIdx != -1) {
						// A page number that is not numeric throws and is caught, which leaves
						// curPage at its earlier value and the name parts empty.
						curPage = Integer.valueOf(backName.substring(pbIdx + 2, ceIdx));
						nameBack = backName.substring(0, pbIdx);
						nameESuffix = backName.substring(ceIdx);
					}
				} catch (Exception e) {

				}
			}

			if (_photoPageCount == MULTI_PAGE && curPage != -1) {
				backName = nameBack + String.format("#p%d", curPage + currentPhotoIndex) + nameESuffix;
			}

			currentPhotoPath = firstPhotoPath + getSystemTime() + backName;
		}

		return currentPhotoPath;
	}

	/**
	 * Works like the page step in getNextCameraPhotoPath, but uses a local page and changes no
	 * state. For example, "#cAB#p2#.jpg" with pcount 3 becomes "#cAB#p5#.jpg". Without a marker,
	 * or with a bad number, the input comes back unchanged.
	 */
	private static String getNextBackPart(String backPath, int pcount) {
		int curPage = -1;
		try {
			int pbIdx = backPath.lastIndexOf("#p");
			int ceIdx = backPath.indexOf("#", pbIdx + 2);
			if (pbIdx != -1 && ceIdx != -1) {
				curPage = Integer.valueOf(backPath.substring(pbIdx + 2, ceIdx));
				String nameBack = backPath.substring(0, pbIdx);
				String nameESuffix = backPath.substring(ceIdx);

				backPath = nameBack + String.format("#p%d", curPage + pcount) + nameESuffix;
			}
		} catch (Exception e) {

		}

		return backPath;
	}

	/**
	 * Decodes the whole file, which also fills outWidth and outHeight, and shrinks it only if a
	 * side exceeds the limit, keeping the aspect ratio. For example, 4000×3000 with a limit of
	 * 2000 gives min(0.5, 0.667) = 0.5, so 2000×1500. Any failure, including running out of
	 * memory, returns null.
	 */
	private static Bitmap loadBitmap(String path, float ww, float hh) {
		Bitmap b = null;
		try {
			BitmapFactory.Options optso = new BitmapFactory.Options();
			optso.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(path, optso);
			float scale = Math.min(ww / optso.outWidth, hh / optso.outHeight);
			if (scale < 1) {
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				b = Bitmap.createBitmap(b, 0, 0, optso.outWidth,
						optso.outHeight, matrix, true);
			}
		} catch (Exception e) {
            MainActivity.logAndroidMessage(e.getMessage());
            b = null;
		} catch (OutOfMemoryError e) {
            MainActivity.logAndroidMessage(e.getMessage());
		    b = null;
		}
		return b;
	}

	/**
	 * A negative scale becomes 0.1 and a scale above 1 becomes 1. The target is deleted first, the
	 * source is decoded at half width and height, and quality is 100 × scale truncated, so 0.85
	 * gives 85. Errors are swallowed, so an undecodable source leaves no target file.
	 */
	public static void CompressBitmap(String source, String target,
			double scale) {
		if (scale < 0) {
			scale = 0.1;
		}
		if (scale > 1) {
			scale = 1;
		}
		deleteFile(target);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeFile(source, options);
			if (bitmap != null) {
				FileOutputStream fos = new FileOutputStream(new File(target));
				bitmap.compress(Bitmap.CompressFormat.JPEG,
						(int) (100.0 * scale), fos);
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only an existing regular file is deleted; folders and missing paths return false.
	 */
	private static boolean deleteFile(String path) {
		File file = new File(path);
		if (file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Sends the image to the system crop action, which writes a JPEG to getCameraPhotoPath and
	 * returns as CROPRESULT.
	 */
	public void cropImg(Uri inUri, int cropWidth, int cropHeight) {
		final String CROP_ACTION = "com.android.camera.action.CROP";

		Intent intent = new Intent(CROP_ACTION);
		intent.setDataAndType(inUri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");

		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("output", getOutFileUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, CROPRESULT);
	}


	/**
	 * 保存图片到sd卡中
	 *
	 */
	public void saveMyBitmap(String bitName, Bitmap mBitmap, int quality) {
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(new File(bitName));
			mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			MainActivity.logAndroidMessage(e.getMessage());
		}
	}


	/**
	 * 将毫秒值转换为14位的 yyyyMMddHHmmss 数值
	 *
	 * @param times long time
	 * @return yyyyMMddHHmmss 格式的时间数值
	 */
	public static long getTimeLongValue(long times) {
		// The pattern uses the device's default time zone, and the 14 digits always fit in a long.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date(times);
		String time = sdf.format(date);  //格式化为 yyyyMMddHHmmss

		long timeint = 0;
		try {
			timeint = Long.valueOf(time);
		} catch (Exception e) {
			Log.e("exception", "getTimeLongValue: " + e.toString());
		}

		return timeint;
	}


	public static void takeMultiPhoto() {

		// Resetting the index to 0 makes the first page use the native path unchanged.
		currentPhotoIndex = 0;
		currentPhotoPath = "";
		doTakeMultiPhoto();

	}

	private static void doTakeMultiPhoto() {
		// This must run before the intent is built, since it sets currentPhotoPath, which is the
		// camera output here and is read again by the PHOTOFORMULTI result.
		getNextCameraPhotoPath();
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromFilePath(currentPhotoPath));
		activity.startActivityForResult(intent, PHOTOFORMULTI);
	}

	public static void openMultiPhoto() {
		currentPhotoIndex = 0;
		currentPhotoPath = "";
		doOpenMultiPhoto();
	}

	private static void doOpenMultiPhoto() {

		// Prepares the page path that the PHOTOSELECTMULTI result will write the picked image to.
		getNextCameraPhotoPath();
		Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		albumIntent.setType(IMAGE_UNSPECIFIED);
		activity.startActivityForResult(albumIntent, PHOTOSELECTMULTI);
	}

	/**
	 * The value has one-second resolution, so names built within the same second share their time
	 * part.
	 */
	public static long getSystemTime() {
		return getTimeLongValue(System.currentTimeMillis());
	}

	/**
	 * Returns the bitmap's raw pixel bytes in its own configuration, for example 4 bytes per pixel
	 * (R, G, B, A) for ARGB_8888, rather than packed 3-byte RGB.
	 */
	public static byte[] bitmap2RGB(Bitmap bitmap) {
		int bytes = bitmap.getByteCount();  //返回可以用于储存此位图像素的最小字节数

		ByteBuffer buffer = ByteBuffer.allocate(bytes);

		bitmap.copyPixelsToBuffer(buffer); //将位图的像素复制到指定的缓冲区

		return buffer.array();
	}

	/**
	 * Scales each axis on its own to exactly w×h, so the aspect ratio may change; for example,
	 * 1000×500 into 500×500 uses factors 0.5 and 1.0. The Base64 text holds raw pixels, not JPEG,
	 * and Base64.DEFAULT adds line breaks.
	 */
	public static String decodeJpeg(String path, int w, int h) {
		Bitmap b = null;
		try {
			BitmapFactory.Options optso = new BitmapFactory.Options();
			optso.inJustDecodeBounds = false;
			b = BitmapFactory.decodeFile(path, optso);
			//图片缩放
			if (w != optso.outWidth || h != optso.outHeight) {
				float scaleWidth = ((float) w) / optso.outWidth;
				float scaleHeight = ((float) h) / optso.outHeight;

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				b = Bitmap.createBitmap(b, 0, 0, optso.outWidth, optso.outHeight, matrix, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			b = null;
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
			b = null;
		}
		// A file that cannot be read gives no pixels.
		if (b == null) {
			return "";
		}
		return Base64.encodeToString(bitmap2RGB(b), Base64.DEFAULT);
	}
}
