/*
 * Repository over TestRecord that takes all its queries from IDao.
 */
package com.briroria.quicker.data.jpa;

public interface TestRecordDao extends IDao<TestRecord> {
}
