package com.briroria.quicker.example;

import com.briroria.quicker.domain.BaseModel;

import javax.validation.constraints.NotEmpty;

/**
 * 笔记(add/edit的model)
 */
public class NoteModel extends BaseModel {
    public String id;
    @NotEmpty
    public String title;
    public String content;
}
