package com.baidu.vis.general;

/**
 * The fields of an ID card front as the native detection fills them in.
 */
public class IdcardModel {
    public String name;
    public String sex;
    public String nation;
    public String birthday;
    public String address;
    public String number;
}
