/*
 * Carries what is read from the front of an ID card: name, sex, nation, birthday, address, ID
 * number, head image, trimCard and issue time, plus cropped image paths. It is Serializable so it
 * can be passed as a single object. Most fields have only getters and are package-private, so
 * classes in this package fill them.
 */
package com.pelrofen.icrecog.sdk;

import java.io.Serializable;
import java.util.Map;

public class FrontIDCardEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * 姓名
	 */
	String name;
	/**
	 * 性别
	 */
	String sex;
	/**
	 * 民族
	 */
	String nation;
	/**
	 * 生日时间
	 */
	String birthday;
	/**
	 * 身份证地址
	 */
	String address;
	/**
	 * 身份证号码
	 */
	String idnumber;

	/** OCR识别的身份证头像 */
	String head;

	String trimCard;

	String regtimeString;

	/**
	 * The map is public and the setter keeps the caller's reference, so edits through either path
	 * change the same map.
	 */
	public Map<Integer,String> itemCropPathMap;//裁剪图保存在文件中的路径

	public Map<Integer, String> getItemCropPathMap()
	{
		return itemCropPathMap;
	}

	public void setItemCropPathMap(Map<Integer, String> itemCropPathMap)
	{
		this.itemCropPathMap = itemCropPathMap;
	}

	public String getRegtimeString()
	{
		return regtimeString;
	}
	
	public void setRegtimeString(String regtimeString)
	{
		this.regtimeString = regtimeString;
	}
	public String getName()
	{
		return name;
	}
	public String getSex()
	{
		return sex;
	}
	public String getNation()
	{
		return nation;
	}
	public String getBirthday()
	{
		return birthday;
	}
	public String getAddress()
	{
		return address;
	}
	public String getIdnumber()
	{
		return idnumber;
	}
	public String getHead()
	{
		return head;
	}

	public String getTrimCard()
	{
		return trimCard;
	}
}
