package com.briroria.quicker.example;

import com.briroria.quicker.data.jpa.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

/**
 * 笔记
 */
@Entity
public class Note extends BaseEntity {
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    public String id;
    @Column(nullable = false)
    public String title;
    public String content;
    public boolean deleteStatus;
    public Date createTime;
    public Date updateTime;
    public String createBy;
    public String createName;
    public String updateBy;
    public String updateName;
}
