/*
 * Recognizes an ID card in a local picture through the native ICCardRecognizer and reports front
 * or back fields to an IRecogStatusListener. The public recognizeCard copies the picture to a
 * fixed file in mTmpDir, and the private overload recognizes it and rotates that copy upright. The
 * face and every text line are then cropped out of that copy, and optional trimming runs last
 * because it overwrites the same file. Calls share that fixed file, the static timing fields and
 * img_width/img_height, so they must not overlap.
 */
package com.pelrofen.icrecog.sdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.pelrofen.icrecog.sdk.key.ISBaseSDK;
import com.pelrofen.icrecognizer.ICCardRecognizer;
import com.pelrofen.scanner.ScannerEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ICCardUtil extends ISBaseSDK {

	/**
	 * Reference ratio for trimAndEnhanceCard, which skips trimming when the detected width/height
	 * ratio is more than 0.2 away from it, or from its inverse for portrait borders.
	 */
	private static final float SCALE_IC = 1.5851852F; // 卡片长宽比例

	/**
	 * Single instance through which the static init and release calls reach the inherited instance
	 * methods.
	 */
	private static ICCardUtil sICCardUtil = new ICCardUtil();

	/**
	 * Written by adjustHead with the size of the last head-adjusted picture; adjustAngle declares
	 * locals of the same names instead.
	 */
	static int img_height, img_width;

	/**
	 * When true, each recognized line with a non-negative type gets an item_<type>.jpg crop and a
	 * map entry.
	 */
	private static boolean boolSupportAllItmTrim = true;

	// 统计卡片识别所用时间,注，这里不统计加载初始库的时间，仅统计识别耗时。
	static long time = 0, endtime = 0;

	/**
	 * 身份证识别的初始化资源方法
	 * 
	 * @param context
	 *            　
	 * @param appKey
	 * @param classifierId
	 * @param tmpDir
	 *            临时文件目录
	 * @return 初始化结果
	 */
	public static int initICCardRecognizer(Application context, String appKey,
			int classifierId, File tmpDir) {
		// The base initializer takes classifierId before appKey, the reverse of this method's
		// parameters.
		return sICCardUtil.initRecognizer(context, classifierId, appKey, tmpDir);
	}

	public static void releaseICCardRecognizer() {
		sICCardUtil.releaseRecognizer();
	}

	private static void recognizeCard(String picPath,
			IRecogStatusListener listener) {
		recognizeCard(picPath, false, false, listener);
	}

	/**
	 * border is {left, offset from bottom edge, width, height}, e.g. a 800-pixel-tall image with
	 * {100, 200, 300, 50} gives rows 550 to 599. A zero or negative entry writes nothing.
	 */
	public static void cropImgByBorder(String trimImgPath,
			final int[] border, String itempath) {
		if (border[0] <= 0 || border[1] <= 0 || border[2] <= 0
				|| border[3] <= 0) {
			return;
		}
		BitmapFactory.Options optionstm = new BitmapFactory.Options();
		Bitmap bmptemp = BitmapFactory.decodeFile(trimImgPath, optionstm);
		if (bmptemp == null) {
			return;
		}
		try {
			int height = bmptemp.getHeight() - border[1] - border[3];
			// createBitmap throws when the rectangle leaves the bitmap; the catch below then
			// leaves no item file.
			bmptemp = Bitmap.createBitmap(bmptemp, border[0], height,
					border[2], border[3], new Matrix(), false);
			if (bmptemp != null) {
				// 将识别项区域画出来
				try (FileOutputStream out = new FileOutputStream(itempath)) {
					bmptemp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bmptemp != null) {
				bmptemp.recycle();
			}
		}
	}

	/**
	 * 本地图片识别方法
	 * 
	 * @param picPath
	 *            　本地图片路径
	 * @param returnHead
	 *            　是否启用人脸提取功能
	 * @param returnTirmCard
	 *            　是否返回切边图片
	 * @param listener
	 */
	public static void recognizeCard(String picPath, boolean returnHead,
			boolean returnTirmCard, IRecogStatusListener listener) {
		// Without a listener nothing happens, not even the copy.
		if (listener == null) {
			return;
		}
		ICCardRecognizer.ResultCard result = new ICCardRecognizer.ResultCard();
		// If recognition returns non-negative but leaves the type at -1, the call ends in the
		// error branch with 100.
		result.cardType = -1;

		File picFile = new File(picPath);
		// Fixed name, so each call overwrites the previous call's working copy.
		String trimImgPath = mTmpDir.getAbsolutePath() + File.separator
				+ ".trim.jpg";
		String headPath = null;
		File trimImgFile = new File(trimImgPath);
		// The recognizer rotates the file and trimming overwrites it, so the work is done on a
		// copy and the caller's picture is left as it is. A failed copy leaves no copy, so the
		// recognizer fails on it rather than reading an earlier picture.
		copyFile(picFile, trimImgFile);// 拷贝图片

		CommonUtil.webLoginfo += "trimImgPath:" + trimImgPath + "\n";

		// On success the copy is rotated upright in place, so every later crop uses upright
		// coordinates.
		int retVal = recognizeCard(trimImgPath, result);
		if (retVal < 0) {// 识别失败
			listener.onRecognizeError(retVal);
			return;
		}
		// Card types 0, 1 and 7 are the same ones that take the front branch below.
		if (returnHead
				&& (result.cardType == 1 || result.cardType == 0 || result.cardType == 7)) {
			headPath = mTmpDir.getAbsolutePath() + File.separator
					+ "head.jpg";
			Log.e("headPath:", headPath);
			File head_pic = new File(headPath);
			// Removing an old head file lets the existence check before front.head report only
			// this call's crop.
			if (head_pic.exists()) {
				head_pic.delete();
			}

			// 调整人脸位置
			adjustHead(result, trimImgPath);

			BitmapFactory.Options optionstm = new BitmapFactory.Options();
			Bitmap bmptemp = BitmapFactory.decodeFile(trimImgPath, optionstm);
			if (bmptemp != null) {
				try {
					Log.e("HEAD:", result.headLeft + "," + result.headTop
							+ "," + result.headWidth + "," + result.headHeight
							+ ",rotation:" + result.rotAngle);
					// adjustHead has turned the box into top-left pixel coordinates; an
					// out-of-range box throws, is caught, and front.head stays unset.
					bmptemp = Bitmap.createBitmap(bmptemp, result.headLeft,
							result.headTop, result.headWidth,
							result.headHeight, new Matrix(), false);
					if (bmptemp != null) {// 将人头像画出来
						try (FileOutputStream out = new FileOutputStream(headPath)) {
							bmptemp.compress(Bitmap.CompressFormat.JPEG, 90, out);
						}
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		if (result != null) {
			if (result.cardType == 1 || result.cardType == 0
					|| result.cardType == 7) {// 身份证正面
				// 根据返回结果将识别图片画出来
				Map<Integer, String> mapFront = new HashMap<Integer, String>();
				FrontIDCardEntity front = new FrontIDCardEntity();
				// Only the native recognition call is timed, in milliseconds, from fields set by
				// the private recognizeCard.
				front.setRegtimeString((endtime - time) + "");
				String info;
				int[] border;
				for (int i = 0; i < result.iLineNum; i++) {
					int key = result.items[i].pLineType;
					info = result.items[i].pLineText;
					// Each line's box is looked up by its line type, so crop files and map keys
					// are per type.
					border = result.getThePos(key);
					switch (key) {
					case 0:// 身份证号
						front.idnumber = info;
						break;
					case 1:// 姓名
						front.name = info;
						break;
					case 2:// 性别
						front.sex = info;
						break;
					case 3:// 民族
						front.nation = info;
						break;
					case 4:// 出生日期
						front.birthday = info;
						break;
					case 5:// 住址
						front.address = info;
						// For 12 to 23 characters the box keeps its top and grows to three line
						// heights: bottom offset 300, height 40 in a 800-pixel image gives top
						// 460; after, 220 and 120 still give top 460. If the offset can't drop,
						// only the height triples and the top moves up.
						if (info.length() > 11 && info.length() <= 23) {
							if (border[1] - border[3] * 2 > 0) {
								border[1] -= border[3] * 2;
							}
							border[3] *= 3;
						}
						break;
					default:
						break;
					}
					if (boolSupportAllItmTrim) {
						String itempath = mTmpDir.getAbsolutePath()
								+ File.separator + "item_" + key + ".jpg";
						if (key >= 0) {
							cropImgByBorder(trimImgPath, border, itempath);
							mapFront.put(key, itempath);
						}
					}
				}
				front.setItemCropPathMap(mapFront);
				// Trimming comes after all crops because it rewrites trimImgPath, and the crop
				// boxes refer to the untrimmed picture.
				if (returnTirmCard) {// 进行图片切边和增强
					trimAndEnhanceCard(trimImgPath);
					File trimImgFile_temp = new File(trimImgPath);
					// When trimAndEnhanceCard returns early the file still exists untrimmed, so
					// trimCard can point at the rotated but untrimmed copy.
					if (trimImgFile_temp != null && trimImgFile_temp.exists()) {
						front.trimCard = trimImgPath;
					}
				}
				if (returnHead && !TextUtils.isEmpty(headPath)) {
					File head_pic = new File(headPath);
					if (head_pic != null && head_pic.exists()) {
						front.head = headPath;
					}
				}
				listener.onRecognizeIDCardFront(front);
			} else if (result.cardType == 2) {// 身份证反面
				// On the back, line types 7 and 15 fill fields; line type 7 here is unrelated to
				// card type 7.
				BackIDCardEntity back = new BackIDCardEntity();
				back.setRegtimeString((endtime - time) + "");
				String info;
				int[] border;
				Map<Integer, String> mapBack = new HashMap<Integer, String>();
				for (int i = 0; i < result.iLineNum; i++) {

					int key = result.items[i].pLineType;
					info = result.items[i].pLineText;
					border = result.getThePos(key);
					switch (key) {
					case 7:// 有效期限
						back.validity = info;
						break;
					case 15:// 签发机关
						back.issueauthority = info;
						break;
					default:
						break;
					}
					if (boolSupportAllItmTrim) {
						String itempath = mTmpDir.getAbsolutePath()
								+ File.separator + "item_" + key + ".jpg";
						if (key >= 0) {
							cropImgByBorder(trimImgPath, border, itempath);
							mapBack.put(key, itempath);
						}
					}
				}
				back.setItemBackCropPathMap(mapBack);

				if (returnTirmCard) {// 进行图片切边和增强
					trimAndEnhanceCard(trimImgPath);
					// Unlike the front branch, the path is set without checking that the file
					// exists.
					back.trimCard = trimImgPath;
				}
				listener.onRecognizeIDCardBack(back);
			} else {
				// Any card type other than 0, 1, 2 or 7 is reported as error 100.
				listener.onRecognizeError(100);
			}
		}
	}

	private static void copyFile(File src, File dst) {
		// Deleting first means a failed copy leaves no file behind.
		dst.delete();
		try (FileInputStream in = new FileInputStream(src);
			 FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (FileNotFoundException ex) {

		} catch (IOException e) {

		}
	}

	private static int recognizeCard(String inputName, ICCardRecognizer.ResultCard result) {
		// time and endtime bracket only the native call, not the rotation below.
		time = System.currentTimeMillis();
		CommonUtil.webLoginfo += "picPath:" + inputName + "\n";
		int retVal = ICCardRecognizer.recognizeCardJpg(inputName, result);
		CommonUtil.webLoginfo += "ret:" + retVal + "\n";
		endtime = System.currentTimeMillis();

		// A return of 0 is not an error to the caller but skips rotation; the engine gets 360
		// minus the reported angle, e.g. 270 for 90.
		if (retVal > 0 && result.rotAngle != 0) {
			// 按识别出的角度把图片转正
			ScannerEngine.scaleImage(inputName, inputName, 1.0f,
					360 - result.rotAngle, 90);
		}
		return retVal;
	}

	/**
	 * Turns bottom-based line boxes from a 1280-long-side space into top-based pixel boxes: a
	 * 2560x1440 image gives scale 2, and y 100, h 50 becomes 720-100-50=570, then y 1140, h 100.
	 */
	private static void adjustAngle(final ICCardRecognizer.ResultCard result, String picPath) {
		int[] tmp = getImageBound(picPath);
		if (tmp != null) {
			int img_height = tmp[1];
			int img_width = tmp[0];

			float scale = Math.max(img_height, img_width) / 1280f;

			for (ICCardRecognizer.ResultItem item : result.items) {
				item.pLinePos[1] = (int) (img_height / scale) - item.pLinePos[1]
						- item.pLinePos[3];
				item.pLinePos[0] = (int) (item.pLinePos[0] * scale);
				item.pLinePos[1] = (int) (item.pLinePos[1] * scale);
				item.pLinePos[2] = (int) (item.pLinePos[2] * scale);
				item.pLinePos[3] = (int) (item.pLinePos[3] * scale);
			}
		}
	}

	/**
	 * Moves the head box to top-based coordinates and widens square boxes. Example: 1000x630
	 * image, left 700, top 100, 200x200 gives top 330, then left 680, width 240, height 288, top
	 * 273.
	 */
	private static void adjustHead(final ICCardRecognizer.ResultCard result, String picPath) {
		int[] tmp = getImageBound(picPath);
		if (tmp != null) {
			img_height = tmp[1];
			img_width = tmp[0];

			float maxSide = Math.max(img_height, img_width);
			Log.e("adjustHead HEAD:", result.headLeft + "," + result.headTop
					+ "," + result.headWidth + "," + result.headHeight);
			Log.e("adjustHead", "maxSide:" + maxSide + ",img_width:"
					+ img_width + ",img_height:" + img_height);
			// A box reaching past the right edge is treated as transposed: coordinates and sizes
			// swap, with no vertical flip.
			if (result.headLeft + result.headWidth > img_width) {
				// 头像超出图片宽度时，互换横纵坐标及宽高
				int headleftInt = result.headLeft;
				result.headLeft = result.headTop;
				result.headTop = headleftInt;
				int headWidthInt = result.headWidth;
				result.headWidth = result.headHeight;
				result.headHeight = headWidthInt;
				Log.e("adjustHead HEAD22:", result.headLeft + ","
						+ result.headTop + "," + result.headWidth + ","
						+ result.headHeight);
			} else {
				float scale = 1;
				// With scale fixed at 1 the multiplications leave values unchanged, so large
				// pictures get the same flip as small ones.
				if (maxSide > 1280) {
					scale = 1f;
					result.headTop = img_height - result.headTop
							- result.headHeight;
					result.headLeft *= scale;
					result.headTop *= scale;
					result.headWidth *= scale;
					result.headHeight *= scale;
				} else {
					result.headTop = img_height - result.headTop
							- result.headHeight;
				}
				// Only exactly square boxes are widened and made taller.
				if (result.headWidth == result.headHeight) {
					// 刚好是方形
					result.headLeft -= result.headWidth / 10;
					result.headWidth += result.headWidth / 5;
					result.headHeight = result.headWidth + result.headWidth / 5;
					result.headTop -= result.headHeight / 5;
				}
			}
		}
	}

	/**
	 * Decodes only the header; returns {width, height}, or null when the file can't be read.
	 */
	private static int[] getImageBound(String pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(pathName, options);
		int orignalWidth = options.outWidth;
		int orignalHeight = options.outHeight;
		if (options.mCancel || orignalWidth == -1 || orignalHeight == -1) {
			return null;
		} else {
			return new int[] { orignalWidth, orignalHeight };
		}
	}

	/**
	 * Detects the card edges, checks the aspect ratio, then trims, enhances and re-encodes the
	 * file in place.
	 */
	private static void trimAndEnhanceCard(String fileName) {
		int savePicQuality = 80;
		long startTime = System.currentTimeMillis();
		int[] borders = new int[8];

		// 1、解码图片
		int imageStruct = ScannerEngine.decodeImageS(fileName);
		// Nothing has been allocated yet, so there is nothing to release.
		if (!isLegalImageStruct(imageStruct)) {
			return;
		}
		// 2、初始化线程工作环境
		int threadContext = ScannerEngine.initThreadContext();

		// 3、边缘检测，如果检测失败，直接退出
		int detectSuc = ScannerEngine.detectImageS(threadContext, imageStruct,
				borders, 0);
		// Every exit after this point releases the image and then the thread context.
		if (detectSuc < 1) {
			ScannerEngine.releaseImageS(imageStruct);
			ScannerEngine.destroyThreadContext(threadContext);
			return;
		}

		// 4、通过四边长度和限定长宽比来过滤边缘。（保证切边的身份证图片的长宽比和身份证的标准长宽比接近）。
		final float standardScale = SCALE_IC;
		final double scaleThreshold = 0.2;
		float currentScale = 0.0f;
		// borders holds four corner points as x,y pairs; corners (0,0),(300,0),(300,190),(0,190)
		// give 300 by 190, ratio about 1.58, which passes, while a ratio of 1.2 is skipped.
		float targetWidth = Math.min(borders[2] - borders[0], borders[4]
				- borders[6]);
		float targetHeight = Math.min(borders[5] - borders[3], borders[7]
				- borders[1]);
		if (targetWidth < 0)
			targetWidth = -targetWidth;
		if (targetHeight < 0)
			targetHeight = -targetHeight;
		// A zero height skips the ratio check and the picture is trimmed anyway.
		if (targetHeight > 0.001) {
			currentScale = targetWidth / targetHeight;
			if (currentScale > 1) {
				if (Math.abs(standardScale - currentScale) > scaleThreshold) {
					ScannerEngine.releaseImageS(imageStruct);
					ScannerEngine.destroyThreadContext(threadContext);
					return;
				}
			} else {
				// Portrait borders are compared with the inverse ratio, about 0.63.
				if (Math.abs((1 / standardScale) - currentScale) > scaleThreshold) {
					ScannerEngine.releaseImageS(imageStruct);
					ScannerEngine.destroyThreadContext(threadContext);
					return;
				}
			}
		}

		// 5、切边、增强

		ScannerEngine.trimImageS(threadContext, imageStruct, borders);
		// Overwrites the input file at quality 80.
		ScannerEngine.encodeImageS(imageStruct, fileName, savePicQuality);

		// 6、释放线程工作环境
		ScannerEngine.releaseImageS(imageStruct);
		ScannerEngine.destroyThreadContext(threadContext);
		Log.d("XXXX", "trimAndEnhanceCard costTime="
				+ (System.currentTimeMillis() - startTime));
	}

	private static boolean isLegalImageStruct(int imageStruct) {
		// Only 0 down to -4 count as illegal; other negative values pass.
		if (imageStruct <= 0 && imageStruct > -5) {
			return false;
		}
		return true;
	}

	/**
	 * 清除应用私有libs目录下的旧文件
	 * 
	 * @param context
	 *            安卓上下文
	 * @param fileName
	 *            需要删除的文件名
	 */
	public static void clearOldFile(Context context, String fileName) {
		try {
			// Opens the app-private "libs" directory. Errors are only printed.
			File libsFile = context.getDir("libs", Context.MODE_PRIVATE);
			File targetSoFile = new File(libsFile, fileName);
			// The boolean result is ignored, so a missing file is not reported.
			targetSoFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
