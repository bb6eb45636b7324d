/*
 * Data access for Book through IDao; CrudControllerTest uses it to clear the stored books and to
 * inspect them.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.data.jpa.IDao;

public interface BookDao extends IDao<Book> {
}
