/*
 * Serves the BaseController routes for books under /secured, with permissions declared per route
 * at class level: delete refused to all, get only for internal service calls, paging for role
 * admin, listing for the action list. Calls to add are recorded with type book and name add book.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.base.Permission;
import com.briroria.quicker.base.Permissions;
import com.briroria.quicker.web.BaseController;
import com.briroria.quicker.web.annotations.AccessRecord;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/secured")
@Permissions({
        @Permission(route = "delete", isDenied = true),
        @Permission(route = "get", isInternal = true),
        @Permission(route = "paging", roles = "admin"),
        @Permission(route = "listing", actions = "list")
})
@AccessRecord(route = "add", type = "book", name = "add book")
public class SecuredBookController extends BaseController<Book, BookModel, BookView, BookService> {
}
