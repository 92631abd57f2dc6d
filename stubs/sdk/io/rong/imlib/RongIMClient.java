// Stand-in for the RongCloud IM SDK: the chat cloud is not rebuilt here.
package io.rong.imlib;

/** 客户端对象（没有云端连接） */
public class RongIMClient {
}
