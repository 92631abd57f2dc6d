// Stand-in for the RongCloud IM SDK: the chat cloud is not rebuilt here.
package io.rong.imlib.model;

public class Conversation {

	/** 会话类型 */
	public enum ConversationType {
		PRIVATE("private");

		private final String name;

		ConversationType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
