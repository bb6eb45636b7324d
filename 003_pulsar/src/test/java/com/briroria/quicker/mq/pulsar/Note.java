package com.briroria.quicker.mq.pulsar;

/** Message type of the tests. */
public class Note {

  public String text;

  static Note of(String text) {
    Note note = new Note();
    note.text = text;
    return note;
  }
}
