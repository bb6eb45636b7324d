/*
 * Test controller at /book that inherits the generic routes of BaseController and adds two routes
 * of its own. The class-level publics list names the generic routes, which CrudControllerTest
 * calls without a session; "unknown" is listed too, and that test expects NotFound for it.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.base.Permission;
import com.briroria.quicker.base.web.ControllerAction;
import com.briroria.quicker.web.BaseController;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/book")
@Permission(publics = { "add", "edit", "active", "disable", "delete", "get", "any", "listing", "selectlist",
        "paging", "sum", "remove", "unknown" })
public class BookController extends BaseController<Book, BookModel, BookView, BookService> {

    // The route is given as value here and as route on titles; both are marked public on the
    // method itself.
    @ControllerAction("title")
    @Permission(isPublic = true)
    public String title(BookModel model) {
        // A model with no name throws a NullPointerException here.
        return model.name.toUpperCase();
    }

    // Takes a JSON array as its body and returns the names in the same order.
    @ControllerAction(route = "titles")
    @Permission(isPublic = true)
    public List<String> titles(List<BookModel> models) {
        return models.stream().map(m -> m.name).collect(Collectors.toList());
    }
}
