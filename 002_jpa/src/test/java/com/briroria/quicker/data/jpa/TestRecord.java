/*
 * Entity that the DAO tests seed and query, covering string, boolean, long, date and enum columns
 * plus the audit fields that EntityUtils sets.
 */
package com.briroria.quicker.data.jpa;

import com.briroria.quicker.data.annotation.OrderBy;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

/**
 * 测试实体
 */
@Entity
public class TestRecord extends BaseEntity {
    @Id
    String id;
    String name;
    Date createTime;
    Boolean deleteStatus;
    String createBy;
    Long amount;
    Date dueDate;
    /**
     * Stored by constant name; a condition value must name an existing TimeUnit constant.
     */
    @Enumerated(EnumType.STRING)
    TimeUnit unit;
    /**
     * Default sort key: the seeded seq values 3, 1, 2 order lists as b, c, a.
     */
    @OrderBy
    Integer seq;

    public TestRecord() {
    }

    /** BaseDao.sum 以汇总字段构造 */
    public TestRecord(Long amount) {
        this.amount = amount;
    }

    TestRecord(String id, String name, long amount, int seq, Date dueDate, TimeUnit unit) {
        this.id = id;
        this.unit = unit;
        this.name = name;
        this.amount = amount;
        this.seq = seq;
        this.dueDate = dueDate;
        this.deleteStatus = false;
        this.createTime = new Date();
    }
}
