/*
 * Repository over TestNote that takes all its queries from IDao.
 */
package com.briroria.quicker.data.jpa;

public interface TestNoteDao extends IDao<TestNote> {
}
