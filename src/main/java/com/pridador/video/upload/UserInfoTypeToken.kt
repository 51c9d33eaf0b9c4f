/*
 * Captures the generic UserInfo type so Gson can deserialize the stored profile.
 */
package com.pridador.video.upload

import com.google.gson.reflect.TypeToken
import com.pridador.video.bean.UserInfo

class UserInfoTypeToken : TypeToken<UserInfo>()
