package com.briroria.quicker.example;

import com.briroria.quicker.data.jpa.IDao;

public interface NoteDao extends IDao<Note> {
}
