/*
 * JPA entity for a note: a generated UUID string id, a required title, optional content, a
 * soft-delete flag, and audit fields for creation and update times and users. Plain getters and
 * setters expose each field.
 */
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
    /**
     * Hibernate's uuid2 strategy generates a UUID string for id when the note is first saved.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;
    /**
     * When Hibernate generates the schema, this column is created NOT NULL, so a note without a
     * title cannot be stored.
     */
    @Column(nullable = false)
    private String title;
    private String content;
    /**
     * A primitive, so a new note starts as not deleted (false), and this field can never hand null
     * to the column.
     */
    private boolean deleteStatus;
    /**
     * Nothing in this class assigns the audit fields; they change only through their setters.
     */
    private Date createTime;
    private Date updateTime;
    private String createBy;
    private String createName;
    private String updateBy;
    private String updateName;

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

    public boolean isDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }

    public String getUpdateName() {
        return updateName;
    }

    public void setUpdateName(String updateName) {
        this.updateName = updateName;
    }
}
