/*
 * Output shape for Book, holding a subset of Book's fields without updateTime, updateBy or
 * updateName.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.domain.BaseModel;

import java.util.Date;

public class BookView extends BaseModel {
    public String id;
    public String name;
    public Long price;
    public boolean deleteStatus;
    public Date createTime;
    public String createBy;
    public String createName;
}
