/*
 * Holds what is read from the back of an ID card (issuing authority, validity, issue time) and the
 * file paths of its cropped images, as a Serializable value object. Fields without setters are
 * package-private, so classes in this package assign them directly.
 */
package com.pelrofen.icrecog.sdk;

import java.io.Serializable;
import java.util.Map;

public class BackIDCardEntity implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * 签发机关
	 */
	String issueauthority;
	
	/**
	 * 有效期限
	 */
	String validity;
	
    String trimCard;


	/** 签发时间 */
	String regtimeString;

	/**
	 * The setter stores the given map reference itself, so later changes made through that
	 * reference show up here.
	 */
	public Map<Integer,String> itemBackCropPathMap;//裁剪图保存在文件中的路径

	public String getRegtimeString()
	{
		return regtimeString;
	}
	
	public void setRegtimeString(String regtimeString)
	{
		this.regtimeString = regtimeString;
	}


	public Map<Integer, String> getItemBackCropPathMap()
	{
		return itemBackCropPathMap;
	}


	public void setItemBackCropPathMap(Map<Integer, String> itemBackCropPathMap)
	{
		this.itemBackCropPathMap = itemBackCropPathMap;
	}

	public String getIssueauthority()
	{
		return issueauthority;
	}

	public String getValidity()
	{
		return validity;
	}

	public String getTrimCard()
	{
		return trimCard;
	}
}
