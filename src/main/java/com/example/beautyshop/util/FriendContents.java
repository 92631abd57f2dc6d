package com.example.beautyshop.util;

/**
 * @ClassName: FriendContents
 * @Description: (消息类型)
 * 
 */
public class FriendContents  {
	//添加好友验证
    public	static final String FA = "about";
    //关注
    public	static final String FC = "concern";

}
