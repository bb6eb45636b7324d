package com.briroria.quicker.web.base;

import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.RestResult;

/**
 * 用户信息REST返回值定义
 */
public class UserInfoRestResult extends RestResult<UserInfo<BaseEntry, BaseEntry, BaseEntry>> {}
