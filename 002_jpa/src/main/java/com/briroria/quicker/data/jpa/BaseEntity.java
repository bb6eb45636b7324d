package com.briroria.quicker.data.jpa;

import com.briroria.quicker.domain.BaseEntry;

import javax.persistence.MappedSuperclass;

/**
 * 映射实体类型基类
 * <p>
 *
 */
@MappedSuperclass
public class BaseEntity extends BaseEntry {
}
