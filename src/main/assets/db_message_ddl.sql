CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER UNIQUE, added_by INTEGER,
    title TEXT, text TEXT, status INTEGER, sent_on TEXT, read_on TEXT);
