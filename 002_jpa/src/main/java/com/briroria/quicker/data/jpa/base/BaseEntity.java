package com.briroria.quicker.data.jpa.base;

import com.briroria.quicker.domain.BaseEntry;

import javax.persistence.MappedSuperclass;

/**
 * Base entity(基础数据实体对象）
 */
@MappedSuperclass
public class BaseEntity extends BaseEntry {
}
