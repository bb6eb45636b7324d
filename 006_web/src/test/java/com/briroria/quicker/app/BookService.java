/*
 * Wires Book, its model, view and dao into BaseService and adds no logic of its own.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.service.BaseService;

import org.springframework.stereotype.Service;

@Service
public class BookService extends BaseService<Book, BookModel, BookView, BookDao> {
}
