package com.pelrofen.icrecog.sdk;

/**
 * What ICCardUtil.recognizeCard reports: a front side, a back side, or an error code.
 */
public interface IRecogStatusListener {

	void onRecognizeIDCardFront(FrontIDCardEntity frontIDCardEntity);

	void onRecognizeIDCardBack(BackIDCardEntity backIDCardEntity);

	void onRecognizeError(int code);
}
