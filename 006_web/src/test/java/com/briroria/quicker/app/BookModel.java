/*
 * Input model for the Book routes. The @NotEmpty on name is why CrudControllerTest gets ParamError
 * with key "name" when it adds a book without a name.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.domain.BaseModel;

import javax.validation.constraints.NotEmpty;

public class BookModel extends BaseModel {
    public String id;
    @NotEmpty
    public String name;
    public Long price;

    public BookModel() {
    }

    public BookModel(String id, String name, Long price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }
}
