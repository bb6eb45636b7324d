/*
 * Holds the result texts for add, edit, enable, disable and delete, each with a Chinese default.
 * Spring Boot binds the cm.messages.* properties onto this bean through its setters. The static
 * instance field starts as an object built here with those defaults, so code that reads it sees
 * the defaults unless the field is reassigned.
 */
package com.briroria.quicker.message;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 通用处理消息(cm.messages.*可覆盖)
 */
@Component
@ConfigurationProperties(prefix = "cm.messages")
public class CmMessages {
    /** 单例, 应用启动后为容器中的实例 */
    public static CmMessages instance = new CmMessages();

    /**
     * Relaxed binding lets a property such as cm.messages.add-success override this field; any
     * text not configured keeps the default given here.
     */
    private String addSuccess = "添加成功";
    private String addFailed = "添加失败";
    private String editSuccess = "修改成功";
    private String editFailed = "修改失败";
    private String activeSuccess = "启用成功";
    private String activeFailed = "启用失败";
    private String disableSuccess = "禁用成功";
    private String disableFailed = "禁用失败";
    private String deleteSuccess = "删除成功";
    private String deleteFailed = "删除失败";

    public String getAddSuccess() {
        return addSuccess;
    }

    /**
     * Binding goes through these setters, so removing one would leave that text fixed at its
     * default whatever is configured.
     */
    public void setAddSuccess(String addSuccess) {
        this.addSuccess = addSuccess;
    }

    public String getAddFailed() {
        return addFailed;
    }

    public void setAddFailed(String addFailed) {
        this.addFailed = addFailed;
    }

    public String getEditSuccess() {
        return editSuccess;
    }

    public void setEditSuccess(String editSuccess) {
        this.editSuccess = editSuccess;
    }

    public String getEditFailed() {
        return editFailed;
    }

    public void setEditFailed(String editFailed) {
        this.editFailed = editFailed;
    }

    public String getActiveSuccess() {
        return activeSuccess;
    }

    public void setActiveSuccess(String activeSuccess) {
        this.activeSuccess = activeSuccess;
    }

    public String getActiveFailed() {
        return activeFailed;
    }

    public void setActiveFailed(String activeFailed) {
        this.activeFailed = activeFailed;
    }

    public String getDisableSuccess() {
        return disableSuccess;
    }

    public void setDisableSuccess(String disableSuccess) {
        this.disableSuccess = disableSuccess;
    }

    public String getDisableFailed() {
        return disableFailed;
    }

    public void setDisableFailed(String disableFailed) {
        this.disableFailed = disableFailed;
    }

    public String getDeleteSuccess() {
        return deleteSuccess;
    }

    public void setDeleteSuccess(String deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    public String getDeleteFailed() {
        return deleteFailed;
    }

    public void setDeleteFailed(String deleteFailed) {
        this.deleteFailed = deleteFailed;
    }
}
