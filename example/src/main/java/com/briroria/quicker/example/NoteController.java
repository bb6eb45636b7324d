package com.briroria.quicker.example;

import com.briroria.quicker.web.BaseController;
import com.briroria.quicker.web.annotations.AccessRecord;
import com.briroria.quicker.web.annotations.AccessRecords;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 笔记: BaseController的路由(/note/add, /note/paging, /note/get ...), 均须认证; 写操作记录访问
 */
@RestController
@RequestMapping("/note")
@AccessRecords({
        @AccessRecord(route = "add", type = "note", value = "新增笔记"),
        @AccessRecord(route = "edit", type = "note", value = "修改笔记"),
        @AccessRecord(route = "disable", type = "note", value = "停用笔记"),
        @AccessRecord(route = "delete", type = "note", value = "删除笔记")
})
public class NoteController extends BaseController<Note, NoteModel, NoteView, NoteService> {
}
