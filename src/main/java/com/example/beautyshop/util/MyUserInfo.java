/*
 * Supplies Rong IM with user profiles found in a replaceable list of friend maps holding id,
 * user_nicename and avatar.
 */
package com.example.beautyshop.util;

import android.net.Uri;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyUserInfo implements RongIM.UserInfoProvider {
	
@Override
public UserInfo getUserInfo(String userId) {
	// 在好友列表中按 id 查找对应的用户信息
	if(contents!=null&&contents.size()>0){
		// The first matching map wins, so duplicate ids resolve to the earliest entry.
		for(Map<String, Object> friend : contents){
			if(friend.get("id").equals(userId)){
				return new UserInfo(friend.get("id").toString(), friend.get("user_nicename").toString(),   Uri.parse(friend.get("avatar").toString()));
			}
		}
	}
       // Reached for an empty list or when no id matches.
       return null;
   }

public List<Map<String,Object>> contents = new ArrayList<Map<String,Object>>();

public List<Map<String, Object>> getContents() {
	return contents;
}

public void setContents(List<Map<String, Object>> contents) {
	this.contents = contents;
}
  
   
}
