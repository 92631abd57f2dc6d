/*
 * Shared int codes; KITKAT_ABOVE derives as 0 + 1 = 1, leaving INTENT_CROP's 2 distinct.
 */
package com.example.beautyshop.util;

//整体的一些变量定义
public class AppConstant {

	 public static final int  INTENT_CROP = 2;
	 //Android版本低于4.4使用的唤起系统图库
	 public static final int  KITKAT_LESS = 0;
	 //Android版本高于4.4使用的唤起系统图库
	 public static final int  KITKAT_ABOVE = KITKAT_LESS+ 1 ;
	 
}
