package com.briroria.quicker.example;

import com.briroria.quicker.domain.BaseModel;

import javax.validation.constraints.NotEmpty;

/**
 * 笔记(add/edit的model)
 */
public class NoteModel extends BaseModel {
    private String id;
    @NotEmpty
    private String title;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
