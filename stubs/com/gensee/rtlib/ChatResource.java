/* Stand-in for the Gensee SDK's ChatResource, which no registry serves: the chat's resources are not used here. */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	public static void initChatResource(Context context) {
	}
}
