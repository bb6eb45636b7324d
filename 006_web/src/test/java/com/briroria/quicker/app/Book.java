/*
 * JPA entity that the test application stores. The id is a string generated by the uuid2 strategy
 * when a row is saved, and name may not be null. CrudControllerTest expects createTime to be
 * filled after add, and deleteStatus to be set by disable and delete.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.data.jpa.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

@Entity
public class Book extends BaseEntity {
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    public String id;
    @Column(nullable = false)
    public String name;
    public Long price;
    public boolean deleteStatus;
    public Date createTime;
    public Date updateTime;
    public String createBy;
    public String createName;
    public String updateBy;
    public String updateName;

    /**
     * JPA needs this no-argument constructor to build entities when it loads rows.
     */
    public Book() {
    }

    /** BaseDao.sum 以汇总字段构造 */
    public Book(Long price) {
        this.price = price;
    }
}
