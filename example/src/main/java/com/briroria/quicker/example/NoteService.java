package com.briroria.quicker.example;

import com.briroria.quicker.service.BaseService;

import org.springframework.stereotype.Service;

@Service
public class NoteService extends BaseService<Note, NoteModel, NoteView, NoteDao> {
}
