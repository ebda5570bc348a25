/*
 * Reads identity-card images with two recognition engines. It either returns the card fields as
 * label:value pairs, each ending in ';', or replaces an image with the cropped card. init stores
 * the activity, creates the upload folder and sets up the Predictor engine: a license check, a
 * model copy from assets, then a model load. The ICCardUtil engine is set up lazily by the first
 * recognize or crop call. A boolean flag tracks each engine, and release clears both. Every
 * ICCardUtil path first rescales its input into one JPEG at a fixed upload path, so calls share
 * that file and the sync fields.
 */
package com.alneria.Frgsys;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.baidu.vis.general.IdcardModel;
import com.baidu.vis.general.Predictor;
import com.baidu.vis.general.SDKExceptions;
import com.pelrofen.icrecog.sdk.BackIDCardEntity;
import com.pelrofen.icrecog.sdk.CommonUtil;
import com.pelrofen.icrecog.sdk.FrontIDCardEntity;
import com.pelrofen.icrecog.sdk.ICCardUtil;
import com.pelrofen.icrecog.sdk.IRecogStatusListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IDCardOcrUtils {

	private static final String TAG = "ICCardRecog";
	/**
	 * Set by init. Both engine setups read it, so init must run before any call that sets up an
	 * engine.
	 */
	private static Activity activity = null;
	private static IDCardOcrUtils instance = null;
	/**
	 * True once ICCardUtil is set up. hasInitedIdcard plays the same role for the Predictor
	 * engine.
	 */
	private boolean hasInitSuccess = false;
	private boolean hasInitedIdcard = false;
	/**
	 * Written by the listener callbacks of the sync methods and read right after recognizeCard
	 * returns. The value -1 means that no success was reported.
	 */
	private int syncCode = -1;
	private String syncResult = "";
	/**
	 * Holds the caller's image path during doCropSync, so the success callbacks know which file to
	 * overwrite.
	 */
	private String syncCrop = "";
	private static String DIR_TMP_ICR = "/sdcard/cocos/iccardreg/";
	private static String DIR_ICR = "/sdcard/cocos/upload/";
	private Predictor predictorIdcard;

	private static final String APPKEY = "YOUR_APP_KEY";
	private static final String API_KEY = "YOUR_LICENSE_ID";

	public static IDCardOcrUtils getInstance() {
		if (null == instance) {
			instance = new IDCardOcrUtils();
		}
		return instance;
	}

	// 拷贝模型到手机内存中，之后预测请用全路径
	private void copyModel() {
		// Skips files that already exist. Any error is only logged and stops the loop, and files
		// copied before it stay in place.
		try {
			String modelName = "general_assert.bundle";
			AssetManager mgr = activity.getAssets();
			String assetNames[] = mgr.list(modelName);
			String saveDir = "/sdcard/cocos/";
			File desmodelDir = new File(saveDir + modelName);
			desmodelDir.mkdir();
			for (String name : assetNames) {
				String in = modelName + "/" + name;
				File desFile = new File(desmodelDir.getAbsolutePath() + "/" + name);
				if(!desFile.exists()) {
					desFile.createNewFile();
					try (InputStream is = activity.getResources().getAssets().open(in);
						 FileOutputStream fos = new FileOutputStream(desFile)) {
						int count = 0;
						byte[] buffer = new byte[1024];
						while ((count = is.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
					} catch (IOException e) {
						// A partial copy would be taken as the model on the next start.
						desFile.delete();
						throw e;
					}
				}
			}
		} catch (Exception e) {
			MainActivity.logAndroidMessage("copy model error:" + e);
		}
	}

	// 百度身份证初始化
	private void initBaiduOcr() {
		// Setup is skipped once hasInitedIdcard is true. After a failed setup, a later init tries
		// again.
		predictorIdcard = Predictor.getInstance();
		if (!hasInitedIdcard) {
			try {
				int treelock = predictorIdcard.init(activity, API_KEY);
				// A nonzero license code skips the model load and logs the result of a second
				// license check made with the same key.
				if(treelock != 0) {
					String result = LicenseChecker.check(activity, API_KEY, 16);
					MainActivity.logAndroidMessage("license检查失败:"+result+"("+treelock+")");
				} else {
					copyModel();
					// The model is loaded from the folder copyModel filled, not from assets, so
					// the copy has to come first.
					int initCode_idcard = predictorIdcard.initModel(activity,
							"/sdcard/cocos/" + "general_assert.bundle",
							2);
					if (initCode_idcard != 0) {
						MainActivity.logAndroidMessage("model init error:" + initCode_idcard);
					} else {
						MainActivity.logAndroidMessage("model init succ");
						hasInitedIdcard = true;
					}
				}
			} catch (SDKExceptions.MissingModleFileInAssetFolder e) {
				MainActivity.logAndroidMessage("missingModleFileInAssetFolder:" + e.getMessage());
			} catch (SDKExceptions.IlleagleLicense e) {
				MainActivity.logAndroidMessage("IlleagleLicense:" + e.getMessage());
			} catch (SDKExceptions.loadGeneralLibraryError e) {
				MainActivity.logAndroidMessage("loadIdcardLibraryError:" + e.getMessage());
			} catch (SDKExceptions.loadLicenseLibraryError e) {
				MainActivity.logAndroidMessage("loadLicenseLibraryError:" + e.getMessage());
			}
		}
	}

	public void init(Activity act) {
		activity = act;

		File dic = new File(DIR_ICR);
		if (!dic.exists() || !dic.isDirectory()) {
			dic.mkdirs();
		}
		initBaiduOcr();
	}

	/**
	 * Returns "" if the Predictor model is not loaded, if predict gives 0, or if the SDK throws.
	 * Otherwise it joins the fields read by idcardDetection into label:value pairs.
	 */
	public String doRecogByBaidu(String imgPath) {

		String rncode = "";
		if (!hasInitedIdcard) {
			return rncode;
		}

		try {
			int code = predictorIdcard.predict(imgPath);
			if (code != 0) {
				IdcardModel cardModel = predictorIdcard.idcardDetection(1);
				rncode = "姓名:" + cardModel.name + ";性别:" + cardModel.sex + ";民族:" + cardModel.nation + ";出生:" + cardModel.birthday + ";住址:" + cardModel.address + ";公民身份号码:" + cardModel.number + ";";
			} else {
				MainActivity.logAndroidMessage("predict result: " + code);
			}
		} catch (SDKExceptions.IlleagleLicense e) {
			MainActivity.logAndroidMessage("missingModleFileInAssetFolder:" + e.getMessage());
		} catch (SDKExceptions.NotInit notInit) {
			MainActivity.logAndroidMessage("missingModleFileInAssetFolder:" + notInit.getMessage());
		}
		return rncode;
	}

	public static String getIdCardInfoByBaidu(String imgPath) {
		return getInstance().doRecogByBaidu(imgPath);
	}

	/**
	 * Each engine is released only if it was initialized. Clearing hasInitedIdcard makes
	 * doRecogByBaidu return "" afterwards; clearing hasInitSuccess makes the next card
	 * recognition initialize its engine again.
	 */
	public void release() {
		if (hasInitSuccess) {
			ICCardUtil.releaseICCardRecognizer();
			hasInitSuccess = false;
		}
		if (hasInitedIdcard) {
			try {
				synchronized (this) {
					predictorIdcard.modelRelease();
					hasInitedIdcard = false;
				}
			} catch (SDKExceptions.IlleagleLicense e) {
				e.printStackTrace();
			} catch (SDKExceptions.NotInit notInit) {
				notInit.printStackTrace();
			}
		}
	}

	public void getIdCardInfoAsync(String imgPath) {
		doRecogWork(imgPath);
	}

	public static String getIdCardInfoSync(String imgPath) {
		return getInstance().doRecogSync(imgPath);
	}

	public static boolean cropIdCardSync(String imgPath) {
		return getInstance().doCropSync(imgPath);
	}

	/**
	 * Runs setup and recognition on a background task. results is a one-element array so the
	 * anonymous listener can write to it. results[0] starts at 0 and changes only on a failed
	 * setup or a success callback. onPostExecute logs an error message for any nonzero value.
	 */
	private void doRecogWork(final String imgPath) {

		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {

				// code = 0, 表示成功
				final int[] results = new int[1];
				if (!hasInitSuccess) {
					int code = ICCardUtil.initICCardRecognizer((Application) activity.getApplicationContext(), APPKEY, R.raw.classifier, new File(DIR_TMP_ICR));
					Log.d(TAG, "code=" + code);
					if (code == 0) {
						hasInitSuccess = true;
					} else {
						results[0] = code;
					}

					MainActivity.logAndroidMessage(CommonUtil.commentMsg(code));
				}

				// If setup failed here or on an earlier call, the setup code is returned and
				// recognition is skipped.
				if (!hasInitSuccess) {
					return results[0];
				}
				Log.d(TAG, "copyfilename start" +
						System.currentTimeMillis());
				// Shrinks the input to fit about 1200x1600 before recognition (see loadBitmap),
				// then writes it over the shared upload file.
				Bitmap bm = loadBitmap(imgPath, 1200.0f, 1600.0f);
				String copyfilename = DIR_ICR + "uploadcard.jpg";
				saveBitmap(copyfilename, bm);
				Log.d(TAG, "copyfilename end" +
						System.currentTimeMillis());
				ICCardUtil.recognizeCard(copyfilename, true, true, new IRecogStatusListener() {

					@Override
					public void onRecognizeIDCardFront(FrontIDCardEntity frontIDCardEntity) {
						Log.d(TAG, "正面识别成功");
						results[0] = 0;
						showIDCardResult(frontIDCardEntity);
						MainActivity.logAndroidMessage(CommonUtil.commentMsg(results[0]));
					}

					@Override
					public void onRecognizeIDCardBack(BackIDCardEntity backIDCardEntity) {
						Log.d(TAG, "背面识别成功");
						results[0] = 0;
						showBackIDCardEntity(backIDCardEntity);
					}

					@Override
					public void onRecognizeError(int code) {
						Log.d(TAG, "识别失败" + code + "," + CommonUtil.commentMsgRecg(code));
						String msg = "识别失败->" + code + "\nMsg:" + CommonUtil.commentMsgRecg(code);
						MainActivity.logAndroidMessage(msg);
					}

					// The cropped-item map from getItemCropPathMap is read and not used. Only the
					// name, sex, address, number and trimmed-card path are logged.
					private void showIDCardResult(FrontIDCardEntity frontIDCardEntity) {
						frontIDCardEntity.getItemCropPathMap();
						String cardInfo = frontIDCardEntity.getName() + ", "
								+ frontIDCardEntity.getSex() + "," +
								frontIDCardEntity.getAddress() + "," +
								frontIDCardEntity.getIdnumber();
						MainActivity.logAndroidMessage(cardInfo);
						MainActivity.logAndroidMessage(frontIDCardEntity.getTrimCard());
					}

					private void showBackIDCardEntity(BackIDCardEntity backIDCardEntity) {
					}
				});

				return results[0];
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 0) {
					Log.d(TAG, "授权成功->" + result);
				} else {
					Log.d(TAG, "授权失败-->" + result);
					String msg = "Error:" + result + "\nMsg:" + CommonUtil.commentMsg(result);
					MainActivity.logAndroidMessage(msg);
				}
			}
		}.execute();
	}

	/**
	 * Does the same setup as doRecogWork, but on the calling thread. Only the front-side callback
	 * fills syncResult. A back-side success sets syncCode to 0 and returns the still-empty
	 * syncResult. syncCode is checked right after recognizeCard returns, so only a callback that
	 * ran before that return counts.
	 */
	private String doRecogSync(String imgPath) {
		syncCode = -1;
		syncResult = "";

		if (!hasInitSuccess) {
			int code = ICCardUtil.initICCardRecognizer((Application)activity.getApplicationContext(), APPKEY, R.raw.classifier, new File(DIR_TMP_ICR));
			Log.d(TAG, "code=" + code);
			if (code == 0) {
				hasInitSuccess = true;
			} else {
				syncCode = code;
			}
			MainActivity.logAndroidMessage(CommonUtil.commentMsg(code));
		}

		if (!hasInitSuccess) {
			return "";
		}
		Log.d(TAG, "copyfilename start" + System.currentTimeMillis());
		Bitmap bm = loadBitmap(imgPath, 1200.0f, 1600.0f);
		String copyfilename = DIR_ICR + "uploadcard.jpg";
		saveBitmap(copyfilename, bm);
		Log.d(TAG, "copyfilename end" + System.currentTimeMillis());
		ICCardUtil.recognizeCard(copyfilename, true, true, new IRecogStatusListener() {
			@Override
			public void onRecognizeIDCardFront(FrontIDCardEntity frontIDCardEntity) {
				Log.d(TAG, "正面识别成功");
				syncCode = 0;
				syncResult = "姓名:" + frontIDCardEntity.getName() + ";性别:" + frontIDCardEntity.getSex() + ";民族:" + frontIDCardEntity.getNation() + ";出生:" + frontIDCardEntity.getBirthday() + ";住址:" + frontIDCardEntity.getAddress() + ";公民身份号码:" + frontIDCardEntity.getIdnumber() + ";";
			}

			@Override
			public void onRecognizeIDCardBack(BackIDCardEntity backIDCardEntity) {
				Log.d(TAG, "背面识别成功");
				syncCode = 0;
			}

			@Override
			public void onRecognizeError(int code) {
				Log.d(TAG, "识别失败" + code + "," + CommonUtil.commentMsgRecg(code));
				String msg = "识别失败->" + code + "\nMsg:" + CommonUtil.commentMsgRecg(code);
				MainActivity.logAndroidMessage(msg);
			}
		});

		if (syncCode == 0) {
			return syncResult;
		} else {
			return "";
		}
	}

	/**
	 * Overwrites oldPath with a byte copy of newPath, and does nothing if newPath is missing. The
	 * old file is deleted before copying, so a failed copy leaves it empty or partial.
	 */
	private void ReplaceFile(String oldPath, String newPath) {
		File newFile = new File(newPath);
		if(!newFile.exists()) return;
		File oldFile = new File(oldPath);
		if(oldFile.exists()) oldFile.delete();
		try {
			oldFile.createNewFile();
			try (InputStream is = new FileInputStream(newFile);
				 FileOutputStream fos = new FileOutputStream(oldFile)) {
				int count = 0;
				byte[] buffer = new byte[1024];
				while ((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a front or back success, overwrites the caller's file at imgPath with the engine's
	 * trimmed card image. syncCrop is set before recognizeCard so that the callbacks can find that
	 * file. Returns true only if a success callback ran before recognizeCard returned.
	 */
	private boolean doCropSync(String imgPath) {
		syncCode = -1;
		syncCrop = "";

		if (!hasInitSuccess) {
			int code = ICCardUtil.initICCardRecognizer((Application)activity.getApplicationContext(), APPKEY, R.raw.classifier, new File(DIR_TMP_ICR));
			Log.d(TAG, "code=" + code);
			if (code == 0) {
				hasInitSuccess = true;
			} else {
				syncCode = code;
			}
			MainActivity.logAndroidMessage(CommonUtil.commentMsg(code));
		}

		if (!hasInitSuccess) {
			return false;
		}
		Log.d(TAG, "copyfilename start" + System.currentTimeMillis());
		Bitmap bm = loadBitmap(imgPath, 1200.0f, 1600.0f);
		String copyfilename = DIR_ICR + "uploadcard.jpg";
		saveBitmap(copyfilename, bm);
		Log.d(TAG, "copyfilename end" + System.currentTimeMillis());
		syncCrop = imgPath;

		ICCardUtil.recognizeCard(copyfilename, true, true, new IRecogStatusListener() {
			@Override
			public void onRecognizeIDCardFront(FrontIDCardEntity frontIDCardEntity) {
				Log.d(TAG, "正面识别成功");
				syncCode = 0;

				String trimCard_ = frontIDCardEntity.getTrimCard();
				ReplaceFile(syncCrop, trimCard_);
				syncCrop = "";
			}

			@Override
			public void onRecognizeIDCardBack(BackIDCardEntity backIDCardEntity) {
				Log.d(TAG, "背面识别成功");
				syncCode = 0;

				String trimCard_ = backIDCardEntity.getTrimCard();
				ReplaceFile(syncCrop, trimCard_);
				syncCrop = "";
			}

			@Override
			public void onRecognizeError(int code) {
				Log.d(TAG, "识别失败" + code + "," + CommonUtil.commentMsgRecg(code));
				String msg = "识别失败->" + code + "\nMsg:" + CommonUtil.commentMsgRecg(code);
				MainActivity.logAndroidMessage(msg);
			}
		});

		return syncCode == 0;
	}

	/**
	 * Uses default bounds of 720x1280.
	 */
	public static Bitmap loadBitmap(String pathName) {
		return loadBitmap(pathName, 720.0f, 1280.0f);
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, reads only the size. The
	 * second decodes with an inSampleSize worked out from the longer side against ww or hh. For
	 * example, 3000x4000 against 1200x1600 gives 4000/1600 = 2.5, which truncates to 2, so about
	 * 1500x2000 is decoded. A square image, or one within bounds, keeps be = 1. Returns null when
	 * the decode fails or runs out of memory.
	 */
	public static Bitmap loadBitmap(String pathName, float ww, float hh) {
		BitmapFactory.Options newOpts = null;
		Bitmap b = null;
		try {
			newOpts = new BitmapFactory.Options();
			// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
			newOpts.inJustDecodeBounds = true;
			// 此时返回bm为空
			b = BitmapFactory.decodeFile(pathName, newOpts);
			newOpts.inJustDecodeBounds = false;
			int w = newOpts.outWidth;
			int h = newOpts.outHeight;
			// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
			int be = 1;//be=1表示不缩放
			if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
				be = (int) (w / ww);
			} else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
				be = (int) (h / hh);
			}
			if (be <= 0) be = 1;
			Log.d("decodeFile", "originalWidth:" + w + ",originalHeight:" + h + ",be:" + be);
			// 设置缩放比例
			newOpts.inSampleSize = be;
			// RGB_565 uses two bytes per pixel, half the memory of ARGB_8888.
			newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
			// 开始压缩图片，注意此时已经把options.inJustDecodeBounds 设回false了
			b = BitmapFactory.decodeFile(pathName, newOpts);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return b;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return b;
		}
	}

	/**
	 * Replaces any existing file with a quality-100 JPEG. A null bitmap (a picture that could not
	 * be read) only removes the existing file, so nothing stale is recognized in its place.
	 */
	public static void saveBitmap(String copyfilename, Bitmap bm) {
		Log.e("saveBitmap", "保存图片");
		File f = new File(copyfilename);
		if (f.exists()) {
			f.delete();
		}
		if (bm == null) {
			return;
		}
		// try-with-resources closes the stream even when compress or flush throws.
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			Log.i("saveBitmap", "已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a quality-90 JPEG in place without deleting the file first. bitmap must not be null,
	 * and only IOException is caught.
	 */
	public void saveMyBitmap(String filePath, Bitmap bitmap) {
		File file = new File(filePath);
		try {
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
