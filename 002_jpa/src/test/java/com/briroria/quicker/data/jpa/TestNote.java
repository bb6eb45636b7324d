/*
 * Entity with only an id and a createTime and no @OrderBy field, so paging orders it by
 * createTime.
 */
package com.briroria.quicker.data.jpa;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * 测试实体, 无@OrderBy字段(按createTime排序)
 */
@Entity
public class TestNote extends BaseEntity {
    @Id
    String id;
    Date createTime;

    public TestNote() {
    }

    TestNote(String id, Date createTime) {
        this.id = id;
        this.createTime = createTime;
    }
}
