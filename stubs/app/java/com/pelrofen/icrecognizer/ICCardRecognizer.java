package com.pelrofen.icrecognizer;

import android.content.Context;

import java.io.FileDescriptor;

/**
 * Stand-in for the vendor's native ID-card recognizer, which can't be had. Its start is a licence
 * check on the app key, so initByFD always refuses, and with no engine started nothing is
 * recognized.
 */
public class ICCardRecognizer {
	/** The engine's answer for a key it does not accept. */
	public static final int ERROR_KEY = -1;
	/** The engine's answer for a card it cannot recognize. */
	public static final int ERROR_UNRECOGNIZED = -4;

	public static int initByFD(Context context, FileDescriptor fd, long startOffset, long length, String appKey) {
		return ERROR_KEY;
	}

	public static int recognizeCardJpg(String fileName, ResultCard result) {
		return ERROR_UNRECOGNIZED;
	}

	public static void release() {
	}

	/** One recognized line: its type, its text and its box (x, y from the bottom, width, height). */
	public static class ResultItem {
		public int pLineType;
		public String pLineText;
		public int[] pLinePos = new int[4];
	}

	public static class ResultCard {
		public int cardType;
		public int rotAngle;
		public int headLeft;
		public int headTop;
		public int headWidth;
		public int headHeight;
		public int iLineNum;
		public ResultItem[] items = new ResultItem[0];

		/** The box of the line of the given type, or an empty box when there is none. */
		public int[] getThePos(int key) {
			for (int i = 0; i < iLineNum; i++) {
				if (items[i].pLineType == key) {
					return items[i].pLinePos;
				}
			}
			return new int[4];
		}
	}
}
