package com.briroria.quicker.example;

import com.briroria.quicker.domain.BaseModel;

import java.util.Date;

/**
 * 笔记(输出)
 */
public class NoteView extends BaseModel {
    public String id;
    public String title;
    public String content;
    public boolean deleteStatus;
    public Date createTime;
    public String createName;
    public Date updateTime;
    public String updateName;
}
