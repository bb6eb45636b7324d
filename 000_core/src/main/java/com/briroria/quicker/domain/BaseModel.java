package com.briroria.quicker.domain;

import com.briroria.quicker.base.ValidateResult;
import com.briroria.quicker.utils.EntryUtils;

/**
 * 基础数据模型
 */
public class BaseModel extends BaseEntry {

    /**
     * 校验模型(JSR303约束及@Validation规则), 子类可按处理(add, edit...)重写
     *
     * @param action 处理名称
     * @return 校验结果
     */
    public ValidateResult validate(String action) {
        return new ValidateResult(EntryUtils.validateJSR303(this));
    }
}
